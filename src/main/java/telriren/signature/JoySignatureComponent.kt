/*
 * Shows a signature field as a labeled, fixed-height surface that switches between an empty
 * placeholder, a preview of the stored signature and an inline capture view. The editor's watched
 * state supplies visibility, validity and the signature value. That value seeds a local preview
 * state, which is rebuilt whenever the data changes. A tap on an editable field focuses it, then
 * either hands the editor to onOpenInline or switches to capture in place. Finishing or dismissing
 * capture returns to preview or empty and blurs the field. Focus and blur reach the caller through
 * onSignal.
 */
package telriren.signature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.FocusManager
import telriren.Mode
import telriren.Signal
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.signature
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.previewFocusBorderModifier
import telriren.rememberFocusManager
import org.jetbrains.compose.resources.painterResource

@Composable
fun JoySignatureComponent(
    editor: SignatureEditor,
    mode: Mode,
    hideLegalVerbiage: Boolean,
    origin: Origin,
    maxAllowedSizeMB: Int? = null,
    position: FieldPosition?,
    decoratorConfig: DecoratorConfig,
    modifier: Modifier = Modifier,
    onSignal: (Signal<String>) -> Unit,
    onOpenInline: ((SignatureEditor) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
) {
    val state = editor.state.watchAsState()
    // Recomputed only when visibility changes; every visibility other than Hidden keeps the
    // component shown.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // Either a disabled editor or readonly mode blocks every tap below and is also passed to the
    // focus manager.
    val readonly = editor.disabled || mode == Mode.readonly
    // Blur reads editor.state.value at the moment it fires, not the composed snapshot, so the
    // value sent is the latest one even if recomposition has not happened yet.
    val focusManager =
        rememberFocusManager(readonly = readonly) { signal ->
            when (signal) {
                is Signal.Focus -> onSignal(Signal.Focus)
                is Signal.Blur -> onSignal(Signal.Blur(editor.state.value.data))
            }
        }
    JoyComponent(isVisible, modifier) {
        JoyFieldLabel(
            modifier = Modifier,
            identifier = editor.id,
            title = editor.title,
            error = if (editor.required) {
                // Validity appears as a label error only for required fields; optional fields
                // never show one.
                state.validity
            } else {
                null
            },
            hasTip = editor.tip?.visible ?: false,
            decorators = editor.decorators.watchAsState(),
            onDecoratorClick = onDecoratorClick,
            decoratorLimit = decoratorConfig.visibleLimitInFields
        ) {
            // The tip body is composed only when the editor has a tip; hasTip above falls back to
            // false when it has none.
            editor.tip?.let { JoyTip(it, editor.id) }
        }

        // Keyed on state.data, so an outside change to the value resets the local state and drops
        // any capture in progress. A null or "" value gives Empty, and any other string becomes
        // the preview URL.
        var previewState by remember(state.data) {
            val value = state.data
            mutableStateOf(
                if (!value.isNullOrEmpty())
                    State.Preview(value) else State.Empty
            )
        }
        val backgroundColor = MaterialTheme.colorScheme.surfaceVariant
        val shape = MaterialTheme.shapes.extraSmall
        // The surface's focus events go to the focus manager only while not capturing, so focus
        // moving inside the capture view does not produce a blur signal.
        Surface(
            modifier = previewFocusBorderModifier(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                editor = editor,
                onClick = {
                    if (readonly.not()) {
                        // Focus comes before opening, so the caller gets Signal.Focus before the
                        // inline editor or capture view appears.
                        focusManager.focus()
                        if (onOpenInline != null) {
                            onOpenInline(editor)
                        } else {
                            // With no onOpenInline handler, capture happens in this same surface
                            // instead of elsewhere.
                            previewState = previewState.toCapturing()
                        }
                    }
                },
                capturingState = previewState is State.Capturing,
                readonly = readonly,
                onBlur = focusManager::blur
            )
                .onFocusChanged { if (previewState !is State.Capturing) focusManager.handler(it) }
                .testTag("${editor.id}-preview-body")
                .semantics { contentDescription = previewState.toContentDescription() },
            shape = shape,
            color = backgroundColor,
        ) {
            // Binding the state to current gives the branch lambdas a fixed, smart-cast copy, so
            // onDismiss still sees the URL that capture started with after previewState changes.
            when (val current = previewState) {
                is State.Empty ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.signature),
                            contentDescription = null, // Set to null since text describes it
                            modifier = Modifier.size(96.dp),
                            colorFilter =
                                ColorFilter.tint(color = MaterialTheme.colorScheme.outline)
                        )
                        Text(
                            text = "Empty",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                is State.Preview ->
                    Preview(
                        urlString = current.url,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        onClick = {
                            if (readonly.not()) {
                                focusManager.focus()
                                // Same path as the surface click, but it starts capture from this
                                // preview's own state.
                                if (onOpenInline != null) onOpenInline(editor)
                                else previewState = current.toCapturing()
                            }
                        }
                    )

                is State.Capturing -> {
                    // current.url may be null when capture starts from Empty; maxAllowedSizeMB
                    // stays null when the caller gives no limit.
                    SignatureCapture(
                        signatureEditor = editor,
                        hideLegalVerbiage = hideLegalVerbiage,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        url = current.url,
                        origin = origin,
                        onSignal = onSignal,
                        onDone = { newUrl ->
                            previewState = if (newUrl == null) {
                                // A null result means the signature was cleared, so the field goes
                                // back to the placeholder.
                                State.Empty
                            } else {
                                State.Preview(newUrl)
                            }
                            focusManager.blur()
                        },
                        onDismiss = {
                            previewState = if (current.url == null) {
                                // Dismissal restores the state from before capture: the original
                                // URL, or Empty if there was none. Nothing from the capture is
                                // kept.
                                State.Empty
                            } else State.Preview(current.url)
                            focusManager.blur()
                        }
                    )

                }
            }
        }
    }
}
