package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusState

/** What a control tells its host: it took focus, lost it (with its value), or its value changed. */
interface Signal<out T> {
    /**
     * Focus carries no value, so it fits a signal of any type.
     */
    data object Focus : Signal<Nothing>
    data class Blur<T>(val value: T?) : Signal<T>
    data class Change<T>(val value: T?) : Signal<T>
}

/**
 * Turns focus changes into one Focus and one Blur signal each; a read-only field sends none.
 * [onBlur] runs when the field loses focus, before the Blur signal.
 */
class FocusManager<T>(
    private val onSignal: (Signal<T>) -> Unit,
    private val readonly: Boolean,
    private val onBlur: () -> Unit,
) {
    /**
     * Repeated focus or blur events of the same kind send nothing until the other one comes.
     */
    private var focused = false

    val handler: (FocusState) -> Unit = { if (it.isFocused) focus() else blur() }

    fun focus() {
        if (readonly || focused) return
        focused = true
        onSignal(Signal.Focus)
    }

    fun blur() {
        if (readonly || !focused) return
        focused = false
        onBlur()
        onSignal(Signal.Blur(null))
    }
}

@Composable
fun rememberFocusManager(readonly: Boolean, onSignal: (Signal<Nothing>) -> Unit): FocusManager<Nothing> {
    val current by rememberUpdatedState(onSignal)
    // The manager is rebuilt, and its focus flag reset, only when readonly changes. Calls go to
    // the latest onSignal.
    return remember(readonly) { FocusManager<Nothing>({ current(it) }, readonly) {} }
}
