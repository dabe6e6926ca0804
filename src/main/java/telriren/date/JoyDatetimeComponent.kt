/*
 * Builds a datetime input field: it feeds the stored value from the editor state into
 * RawDateTimeField and leaves the visible UI to the caller's component lambda. Edits come back
 * through onValueChange, which writes the new UTC time into the editor and then sends a change
 * signal. Focus changes are routed to a FocusManager, and a single remembered FocusRequester is
 * shared by the modifier chain and the caller's content.
 */
package telriren.date

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import telriren.FocusManager
import telriren.Signal
import telriren.editors.date.DateEditor
import telriren.editors.date.DateEditorState
import telriren.editors.table.Origin
import telriren.utils.focusRequestModifier
import kotlinx.datetime.TimeZone

const val DEFAULT_DATE_TIME_FORMAT = "MM/DD/YYYY hh:mma"

/**
 * Renders the datetime field from the [DateEditorState] state with focus handling.
 */
@Composable
fun JoyDatetimeComponent(
    state: DateEditorState,
    editor: DateEditor,
    format: String?,
    timeZone: TimeZone,
    origin: Origin,
    readonly: Boolean,
    onSignal: (Signal<Long>) -> Unit,
    component: @Composable BoxScope.(
        String,
        MutableInteractionSource,
        FocusRequester,
        () -> Unit,
    ) -> Unit
) {
    // Recreated only when onSignal changes, so the readonly flag it holds is the one from when it
    // was built.
    val focus = remember(onSignal) { FocusManager(onSignal, readonly) {} }
    // Remembered so the modifier chain and the caller's content keep referring to the same focus
    // target across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Readonly fields cannot take focus, but they still carry the focus-change handler.
    val focusModifier = Modifier
        .focusable(!readonly)
        .focusRequestModifier(editor, focusRequester)
        .onFocusChanged(focus.handler)

    RawDateTimeField(
        value = state.data,
        format = format,
        timeZone = timeZone,
        readonly = readonly,

        id = editor.id,
        onValueChange = remember(editor, origin, onSignal) {
            { utcTime ->
                editor.value(utcTime, origin)
                // The editor takes the new value for this origin before the change signal is sent.
                onSignal(Signal.Change(utcTime))
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .then(focusModifier),
        content = { displayValue, interactionSource, onOpenDialog ->
            component(
                this,
                displayValue,
                interactionSource,
                focusRequester,
                onOpenDialog,
            )
        },
    )
}
