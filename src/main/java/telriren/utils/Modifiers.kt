package telriren.utils

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import telriren.editors.components.ComponentEditor

/** Ties [requester] to the control, and to the editor while the control is shown, so editor.focus() reaches it. */
fun Modifier.focusRequestModifier(editor: ComponentEditor, requester: FocusRequester): Modifier = composed {
    DisposableEffect(editor, requester) {
        editor.focusRequester = requester
        onDispose { if (editor.focusRequester === requester) editor.focusRequester = null }
    }
    focusRequester(requester)
}

/**
 * The preview surface of a file or signature field: a border that takes the primary colour while
 * capturing, a click that opens the capture unless read-only, and [onBlur] when focus leaves it.
 */
@Composable
fun previewFocusBorderModifier(
    modifier: Modifier,
    editor: ComponentEditor,
    onClick: () -> Unit,
    capturingState: Boolean,
    readonly: Boolean,
    onBlur: () -> Unit,
): Modifier = modifier
    .border(
        width = if (capturingState) 2.dp else 1.dp,
        color = if (capturingState) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        shape = MaterialTheme.shapes.extraSmall,
    )
    .focusRequestModifier(editor, remember(editor) { FocusRequester() })
    .onFocusChanged { if (!it.hasFocus && !capturingState) onBlur() }
    .clickable(enabled = !readonly && !capturingState, onClick = onClick)
