// Stand-in for the library `cinematic` (live values), which has no JVM artifact in the registry.
// Only the members that telriren calls: a live value that can be watched, and watchAsState.
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Stops the callback that [Live.watch] registered. */
fun interface Watcher {
    fun stop()
}

/** A value that tells its watchers of every change. */
interface Live<out T> {
    val value: T
    fun watch(callback: (T) -> Unit): Watcher
}

class MutableLive<T>(initial: T) : Live<T> {
    private val callbacks = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    override var value: T = initial
        set(next) {
            if (field == next) return
            field = next
            callbacks.forEach { it(next) }
        }

    override fun watch(callback: (T) -> Unit): Watcher {
        callbacks.add(callback)
        return Watcher { callbacks.remove(callback) }
    }
}

/** Reads the live value in a composition; a change to it recomposes the reader. */
@Composable
fun <T> Live<T>.watchAsState(): T {
    val state = remember(this) { mutableStateOf(value) }
    DisposableEffect(this) {
        val watcher = watch { state.value = it }
        state.value = value
        onDispose { watcher.stop() }
    }
    return state.value
}
