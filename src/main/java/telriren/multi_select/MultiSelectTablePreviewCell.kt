/*
 * Shows a compact summary of a multi-select editor's selection for a table cell, reading the
 * editor's state through watchAsState. An empty selection draws a dash icon in the outline colour.
 * Otherwise a row shows the first selected value on one line, followed by a "+N" count when more
 * values are selected.
 */
package telriren.multi_select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.multi_select.MultiSelectEditorState

/**
 * The caller's modifier goes to the root element, either the icon or the row.
 */
@Composable
fun MultiSelectTablePreviewCell(
    editor: MultiSelectEditor,
    modifier: Modifier = Modifier
) {
    val state: MultiSelectEditorState = editor.state.watchAsState()
    // Render different UI based on selection data size
    if (state.data.isEmpty()) {
        // Use an icon representing a line (dash or minus) for no selection state
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = null,
            modifier = modifier,
            tint = MaterialTheme.colorScheme.outline
        )
    } else {
        // Only the first entry's value is displayed, and the rest are summarised by the count
        // below.
        val firstSelectedValue = state.data.firstOrNull()?.value ?: ""

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A single line with an ellipsis keeps a long value from wrapping and making the cell
            // taller; its weight leaves the count its room.
            Text(
                text = firstSelectedValue,
                modifier = Modifier.weight(1f, fill = false),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )

            // The count shows how many selections are hidden. For example, with three selections
            // the first is shown and the count reads +2, which is 3 minus the one shown.
            if (state.data.size > 1) {
                // The gap is added only when a count follows, so a lone value has no trailing
                // space.
                Spacer(Modifier.width(2.dp))

                // requiredWidth fixes the count at 16dp regardless of the row's constraints. The
                // negative offset draws it 2dp higher without changing its layout size.
                Text(
                    text = "+${state.data.size - 1}",
                    modifier = Modifier
                        .requiredWidth(16.dp)
                        .offset(y = (-2).dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
