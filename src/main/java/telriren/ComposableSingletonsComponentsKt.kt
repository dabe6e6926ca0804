/*
 * Keeps one shared composable lambda that adds a 16 dp tall spacer inside a lazy list item, so
 * every caller reuses the same instance.
 */
package telriren

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsComponentsKt {
  @JvmField
  val spacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(16.dp))
  }
}
