/*
 * Renders a date field: a label row with optional tip and decorators, then a read-only text field
 * showing the formatted date with one trailing button. The editor's state is observed, and its
 * visibility, validity and stored value drive what is drawn. JoyDatetimeComponent supplies the
 * formatted text, interaction source, focus requester and calendar callback to the content lambda.
 * That lambda draws the text field and either a "Select" button (no date) or a "Clear" button
 * (date set). Clearing writes null into the editor and then reports Signal.Change(null) through
 * onSignal.
 */
package telriren.date

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.Mode
import telriren.Signal
import telriren.editors.date.DateEditor
import telriren.editors.date.DateEditorState
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

@Composable
internal fun JoyDateComponent(
    editor: DateEditor,
    modifier: Modifier = Modifier,
    position: FieldPosition?,
    origin: Origin,
    mode: Mode,
    onSignal: (Signal<Long>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
) {
    // Visibility, validity and data below are all read from this observed state, so changes to the
    // editor's state recompose the field.
    val state = editor.state.watchAsState()
    // Recomputed only when visibility changes; every value other than Hidden keeps the component
    // shown.
    val isVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }
    // Either a disabled editor or a readonly mode makes the field readonly, which removes both
    // trailing buttons and keeps the plain shape.
    val readonly = editor.disabled || mode == Mode.readonly
    JoyComponent(
        isVisible = isVisible,
        modifier = modifier,
    )
    {
        // Validity is passed only for required editors, so optional fields get null. The tip
        // composable is built only when the editor has a tip.
        JoyFieldLabel(
            Modifier,
            editor.id,
            editor.title,
            if (editor.required) state.validity else null,
            editor.tip?.visible == true,
            editor.decorators.watchAsState(),
            onDecoratorClick,
            decoratorConfig.visibleLimitInFields,
        ) { editor.tip?.let { JoyTip(it, editor.id) } }
        // A non-null position format overrides the editor's own format. A null position or a null
        // format there falls back to editor.format.
        JoyDatetimeComponent(
            state = state,
            editor = editor,
            format = position?.format ?: editor.format,
            timeZone = editor.timeZone,
            origin = origin,
            readonly = readonly,
            onSignal = onSignal,
        ) { dateText, interactionSource, focusRequester, onCalendarClick ->
            val textColor = if (dateText.isBlank())
                // A blank date uses the outline colour so the "-Select date-" placeholder reads as
                // a hint rather than a value.
                MaterialTheme.colorScheme.outline else LocalContentColor.current
            // Editable fields take their end corners from extraLarge's start corners. Readonly
            // fields keep uniform extraSmall corners.
            val shape =
                if (readonly) MaterialTheme.shapes.extraSmall
                else MaterialTheme.shapes.extraSmall.copy(
                    topEnd = MaterialTheme.shapes.extraLarge.topStart,
                    bottomEnd = MaterialTheme.shapes.extraLarge.bottomStart,
                )

            // The field ignores typing (readOnly plus a no-op onValueChange), so the shown text
            // changes only when dateText from JoyDatetimeComponent changes.
            OutlinedTextField(
                value = dateText.ifBlank { "-Select date-" },
                onValueChange = { },
                modifier = Modifier.fillMaxWidth().testTag("comp-output-${editor.id}"),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
                interactionSource = interactionSource,
                shape = shape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textColor,
                    unfocusedTextColor = textColor
                ),
            )

            // Show calendar button for empty dates (0 or null)
            if ((state.data == null || state.data == 0L) && !readonly) {
                // Both null and 0L count as "no date": data of 0L shows this button, not Clear.
                // Focus is requested before the calendar callback runs.
                FilledTonalIconButton(
                    modifier = Modifier
                        .testTag("comp-input-${editor.id}")
                        .size(width = 96.dp, height = 44.dp)
                        .padding(end = 6.dp)
                        .align(Alignment.CenterEnd),
                    onClick = {
                        focusRequester.requestFocus()
                        onCalendarClick()
                    },
                    enabled = !readonly
                ) {
                    Text(text = "Select")
                }
            }
            // Show delete button only when a valid date exists (not 0, not null) and not readonly
            else if (!readonly && state.data != null && state.data != 0L) {
                // Given !readonly, this is the exact complement of the previous branch, so an
                // editable field always shows exactly one button. The editor is set to null before
                // the change signal is sent.
                FilledTonalIconButton(
                    modifier = Modifier
                        .testTag("delete-${editor.id}")
                        .size(width = 72.dp, height = 44.dp)
                        .padding(end = 6.dp)
                        .align(Alignment.CenterEnd),
                    onClick = {
                        editor.value(null)
                        onSignal(Signal.Change(null))
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(text = "Clear")
                }
            }
        }
    }
}
