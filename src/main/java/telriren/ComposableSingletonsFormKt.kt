package telriren

import androidx.compose.runtime.Composable

/**
 * A shared static lambda that passes an Error on to ErrorFormState.
 */
object ComposableSingletonsFormKt {
  @JvmField
  val lambda_332584223: @Composable (Error) -> Unit = {
      ErrorFormState(it)
  }
}
