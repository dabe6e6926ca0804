package telriren.tooling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import cinematic.Live
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Watches [live] while the caller is in the composition, in a coroutine on [context], starting from
 * [initial]; each change of the live value is a new state value.
 */
@Composable
fun <T> rememberScopedLive(live: Live<T>, initial: T, context: CoroutineContext): State<T> =
    produceState(initial, live, context) {
        withContext(context) {
            val watcher = live.watch { value = it }
            value = live.value
            try {
                awaitCancellation()
            } finally {
                watcher.stop()
            }
        }
    }

@Composable
fun <T> Live<T>.watchAsScopedState(): State<T> = rememberScopedLive(this, value, EmptyCoroutineContext)
