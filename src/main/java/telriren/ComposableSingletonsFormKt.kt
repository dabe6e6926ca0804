/*
 * Keeps one shared lambda that renders ErrorFormState for the given Error.
 */
package telriren

import androidx.compose.runtime.Composable

object ComposableSingletonsFormKt {
  @JvmField
  val errorFormState: @Composable (Error) -> Unit = {
      ErrorFormState(it)
  }
}
