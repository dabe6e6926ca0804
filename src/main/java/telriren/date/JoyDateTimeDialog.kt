/*
 * Shows a modal dialog holding either a Material 3 date picker or a time picker, chosen by
 * picking, plus Cancel and OK buttons. The caller owns both picker states, so it reads the chosen
 * values from them after onSubmit; nothing is returned here. When both a date and a time are
 * required, a progress bar is shown, and OK first animates it to full before calling onSubmit.
 * Each interactive part gets a test tag ending in id, so tests can tell dialog instances apart.
 */
package telriren.date

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.utils.Picking
import kotlinx.coroutines.launch

private val PICKER_HEIGHT = 456.dp

@Composable
fun JoyDateTimeDialog(
    id: String,
    picking: Picking,
    requiresDate: Boolean,
    requiresTime: Boolean,
    datePickerState: DatePickerState,
    timePickerState: TimePickerState,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    // This scope is tied to the composition. onClick is not a suspend function, so it needs this
    // scope to launch the suspending animation.
    val scope = rememberCoroutineScope()
    // requiresDate and requiresTime only matter together. For example, date true and time false
    // gives false: there is no bar, and OK calls onSubmit at once.
    val requiresBoth = requiresDate && requiresTime
    // Wrapping it in remember keeps the same Animatable across recompositions, so the bar is not
    // reset to 0 on every recomposition while it animates.
    val progress = remember { Animatable(initialValue = 0f) }

    // Turning off the platform default width lets the Surface's 95% width take effect. Otherwise
    // the dialog would be held to the platform's narrower width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("dialog-$id"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(8.dp))
                // Only the state matching picking is shown. The other state keeps its value
                // untouched, so the caller can switch picking and both selections stay intact.
                when (picking) {
                    Picking.Date -> DatePicker(
                        state = datePickerState,
                        modifier = Modifier.testTag("comp-input-date-$id"),
                        colors = DatePickerDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainer
                        ),
                        title = null,
                        headline = null
                    )

                    Picking.Time -> TimePicker(
                        modifier = Modifier.testTag("comp-input-time-$id"),
                        state = timePickerState,
                        colors = TimePickerDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        )
                    )
                }
                if (requiresBoth) {
                    // The lambda form lets the bar read the animating value each time it draws.
                    LinearProgressIndicator(
                        progress = { progress.value },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .testTag("progress-$id"),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel calls the same onDismiss as a back press or a tap outside the dialog,
                    // so the caller handles all of these in one place.
                    TextButton(
                        modifier = Modifier.testTag("comp-cancel-$id"),
                        onClick = onDismiss
                    ) { Text(text = "Cancel") }
                    Spacer(modifier = Modifier.width(6.dp))
                    Button(
                        modifier = Modifier.testTag("comp-submit-$id"),
                        onClick = {
                            scope.launch {
                                // animateTo suspends until the value reaches 1f, so onSubmit runs
                                // only after the bar is full. Nothing here sets it back to 0, so a
                                // later OK finds it already at 1 and submits almost at once.
                                if (requiresBoth) progress.animateTo(1f)
                                onSubmit()
                            }
                        },
                    ) { Text(text = "OK") }
                }
            }
        }
    }
}
