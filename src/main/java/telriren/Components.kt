/*
 * Lays out a list of editors as one lazy column, each keyed by its id, and picks a control by
 * editor type. Dates and signatures get their own components, multi-selects get a row of option
 * buttons under their label, and every other editor gets its input under its label. Each control
 * reports through one onSignal per editor, which wraps the editor into a ComponentEvent and hands
 * it to the matching host callback. ErrorFormState shows a form's error in the error color.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cinematic.watchAsState
import telriren.date.JoyDateComponent
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.events.Target
import telriren.multi_select.JoyOption
import telriren.signature.JoySignatureComponent
import telriren.table.preview.JoyTableCellPreview
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorInput
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.Attachment

/**
 * Shows editors as a form, one under the other: dates, signatures and multi-selects with their own
 * controls, the others with their input (or, where they have none, their table cell preview) under
 * their label. Their signals reach the callbacks as events.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Components(
    editors: List<ComponentEditor>,
    mode: Mode,
    page: Page,
    pageIndex: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    hideAddRowButton: Boolean,
    origin: Origin,
    spaceBetween: Arrangement.Vertical,
    showHeader: Boolean,
    showUnsupportedColumns: Boolean,
    isMobile: Boolean,
    isTable: Boolean,
    license: License,
    modifier: Modifier,
    paddingValues: PaddingValues,
    scrollState: LazyListState?,
    maxAllowedSizeMB: Int?,
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String)?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    decoratorConfig: DecoratorConfig,
) {
    // When no scroll state is given, the list remembers its own, so its scroll position survives
    // recomposition.
    LazyColumn(
        modifier = modifier,
        state = scrollState ?: rememberLazyListState(),
        contentPadding = paddingValues,
        verticalArrangement = spaceBetween,
    ) {
        // Editor ids serve as item keys, so two editors with the same id in one list are not
        // allowed. Every event built here carries the FieldUpdate target whatever the signal was,
        // and attachments are filled only for deletes.
        items(editors, key = { it.id }) { editor ->
            fun <E : ComponentEditor> eventOf(source: E, attachments: List<Attachment>? = null) = ComponentEvent(
                source, page, attachments, documentId, documentIdentifier, fileId, fieldPositionId, Target.FieldUpdate.value,
            )
            // Each signal builds a fresh event from the editor, and the signal's own value is not
            // copied into it, so a host reads the value from the event's source. A null callback
            // drops the signal. Signal is not sealed, so any other implementation falls through
            // the when and is ignored.
            val onSignal: (Signal<*>) -> Unit = { signal ->
                val event = eventOf(editor)
                when (signal) {
                    is Signal.Focus -> onFocus?.invoke(event)
                    is Signal.Blur -> onBlur?.invoke(event)
                    is Signal.Change -> onFieldChange?.invoke(event)
                }
            }
            // The date and signature components take the editor, mode and onSignal and draw their
            // own controls, so the label, visibility watch and input below apply only to the other
            // editors.
            when (editor) {
                is DateEditor -> JoyDateComponent(
                    editor, position = null, origin = origin, mode = mode, onSignal = onSignal, decoratorConfig = decoratorConfig,
                )

                is SignatureEditor -> JoySignatureComponent(
                    editor, mode, hideLegalVerbiage = false, origin, maxAllowedSizeMB, position = null, decoratorConfig,
                    onSignal = onSignal,
                )

                else -> {
                    // The state is watched so that visibility and validity changes recompose this
                    // field.
                    val state = editor.state.watchAsState()
                    // The field counts as visible unless its visibility is exactly Hidden.
                    JoyComponent(state.visibility != Visibility.Hidden) {
                        // Validity is passed only for required fields, so an optional field's
                        // label gets null. The tip flag is true only when a tip exists and is
                        // visible.
                        JoyFieldLabel(
                            Modifier,
                            editor.id,
                            editor.title,
                            if (editor.required) state.validity else null,
                            editor.tip?.visible == true,
                            editor.decorators.watchAsState(),
                            null,
                            decoratorConfig.visibleLimitInFields,
                        ) { editor.tip?.let { JoyTip(it, editor.id) } }
                        // An option shows as selected when it is in the editor's data. The toggle
                        // runs before the Change signal, so the signal carries the selection after
                        // the click: toggling Drill with nothing selected sends a list holding
                        // Drill. Options are disabled when the editor is disabled or the form is
                        // read-only.
                        if (editor is MultiSelectEditor) editor.options.forEach { option ->
                            JoyOption(
                                label = option.value ?: "",
                                selected = option in editor.state.watchAsState().data,
                                square = editor.multiple,
                                onClick = {
                                    editor.toggle(option, origin)
                                    onSignal(Signal.Change(editor.state.value.data))
                                },
                                enabled = !editor.disabled && mode != Mode.readonly,
                                backGroundColor = MaterialTheme.colorScheme.surface,
                            )
                        } else JoyEditorInput(
                            editor, origin, mode == Mode.readonly, Modifier.fillMaxWidth(),
                            onUpload = { source -> onUpload?.invoke(eventOf(source)) },
                            onDelete = { source, attachments -> onDelete?.invoke(eventOf(source, attachments)) },
                            onCapture = { source -> onCapture?.invoke(eventOf(source)) },
                            onSignal = onSignal,
                        ) { JoyTableCellPreview(editor, editor.id, null, Modifier.fillMaxWidth()) }
                    }
                }
            }
        }
        // One spacer item always follows the last editor.
        item(content = ComposableSingletonsComponentsKt.spacer)
    }
}

/** Shows a form's error. */
@Composable
fun ErrorFormState(error: Error) {
    // When the error has no message, its toString is shown instead. The test tag lets tests find
    // the text.
    Text(
        text = error.message ?: error.toString(),
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.testTag("form-error"),
    )
}
