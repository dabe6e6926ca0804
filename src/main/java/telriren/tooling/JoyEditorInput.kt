package telriren.tooling

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import cinematic.watchAsState
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.coroutines.launch
import telriren.Signal
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor
import telriren.rememberFocusManager
import telriren.utils.Attachment
import telriren.utils.focusRequestModifier

/**
 * The input of a text, text area, barcode, number, dropdown or file field. An edit sets the
 * editor's value with [origin] and sends a Change; the input sends Focus and Blur. A read-only or
 * disabled field, and any other editor, shows [preview] instead.
 */
@Composable
fun JoyEditorInput(
    editor: ComponentEditor,
    origin: Origin,
    readonly: Boolean,
    modifier: Modifier,
    onUpload: suspend (AbstractFileEditor) -> List<String>?,
    onDelete: (AbstractFileEditor, List<Attachment>) -> Unit,
    onCapture: suspend (AbstractCompStringEditor) -> String?,
    onSignal: (Signal<*>) -> Unit,
    preview: @Composable () -> Unit,
) {
    if (readonly || editor.disabled) return preview()
    val scope = rememberCoroutineScope()
    val focus = rememberFocusManager(readonly = false, onSignal)
    val input = Modifier
        .focusRequestModifier(editor, remember(editor) { FocusRequester() })
        .onFocusChanged(focus.handler)
        .testTag("comp-input-${editor.id}")
    when (editor) {
        is TextEditor, is TextAreaEditor, is BarcodeEditor -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            fun set(text: String) {
                editor.value(text, origin)
                onSignal(Signal.Change(text))
            }
            OutlinedTextField(
                value = editor.state.watchAsState().data ?: "",
                onValueChange = ::set,
                modifier = input.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium,
                singleLine = editor !is TextAreaEditor,
            )
            if (editor is BarcodeEditor) TextButton(onClick = { scope.launch { onCapture(editor)?.let(::set) } }) { Text("Scan") }
        }

        is NumberEditor -> {
            val number = editor.state.watchAsState().data
            // The typed text stays while it reads as the value, as "1." does for 1; a value set
            // elsewhere shows as itself.
            var typed by remember(editor) { mutableStateOf("") }
            OutlinedTextField(
                value = if (typed.toDoubleOrNull() == number) typed else number?.let { BigDecimal.fromDouble(it).toPlainString() } ?: "",
                onValueChange = { text ->
                    val value = if (text.isBlank()) null else text.toDoubleOrNull() ?: return@OutlinedTextField
                    typed = text
                    editor.value(value, origin)
                    onSignal(Signal.Change(value))
                },
                modifier = modifier.then(input),
                textStyle = MaterialTheme.typography.bodyMedium,
                singleLine = true,
            )
        }

        is DropdownEditor -> Box(modifier) {
            var open by remember { mutableStateOf(false) }
            TextButton(onClick = { open = true }, modifier = input) {
                Text(editor.state.watchAsState().data?.value ?: "Select", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                editor.options.forEach { option ->
                    DropdownMenuItem(text = { Text(option.value ?: "") }, onClick = {
                        open = false
                        editor.value(option, origin)
                        onSignal(Signal.Change(option))
                    })
                }
            }
        }

        is AbstractFileEditor -> Row(modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                scope.launch {
                    val added = onUpload(editor)?.map { url -> Attachment(url, url) } ?: return@launch
                    editor.value(editor.state.value.data + added, origin)
                    onSignal(Signal.Change(editor.state.value.data))
                }
            }, modifier = input) { Text("Upload") }
            editor.state.watchAsState().data.forEach { attachment ->
                Text(attachment.fileName ?: attachment.url, maxLines = 1)
                TextButton(onClick = {
                    editor.value(editor.state.value.data - attachment, origin)
                    onDelete(editor, listOf(attachment))
                }) { Text("Remove") }
            }
        }

        else -> preview()
    }
}
