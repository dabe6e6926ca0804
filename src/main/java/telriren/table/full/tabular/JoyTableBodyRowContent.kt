/*
 * Draws one row of a lazily listed table body. An instance holds the table-wide settings and
 * callbacks, and calling it with an item index draws the row at that index. On first composition
 * the row's view states are loaded and passed to FocusDetector. The row's state, decorators and
 * selection are then watched, so the row recomposes when any of them changes. Cell editors are
 * matched to the column order and handed, through LazyRowEntry, to the row's own RowLine, with
 * each callback forwarded unchanged.
 */
package telriren.table.full.tabular

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import cinematic.watchAsState
import telriren.Field
import telriren.FieldPosition
import telriren.Page
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.tooling.watchAsScopedState

/**
 * selectedRowIds is held as State rather than a plain list, so selection is read during
 * composition instead of being fixed when this object is built.
 */
internal class JoyTableBodyRowContent(
    private val items: List<RowManager>,
    private val columns: List<Column>,
    private val offset: Animatable<Offset, AnimationVector2D>,
    private val decorate: Boolean,
    private val rowDecorators: List<*>,
    private val editor: TableEditor,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val visibleLimitInRows: Int,
    private val onFocus: (identifier: String?) -> Unit,
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String,
    private val position: FieldPosition?,
    private val columnIds: List<String>,
    private val onUpload: (fields: Field?, completed: Field?) -> Unit,
    private val selectedRowIds: State<List<String>>,
    private val onDelete: (field: Field?) -> Unit,
    private val onCapture: (fields: Field?, completed: Field?) -> Unit,
    private val onFieldChange: (field: Field?) -> Unit,
    private val onBlur: (field: Field?) -> Unit,
    private val readonly: Boolean,
    private val maxAllowedSizeMB: Int?,
    private val selectedContainerColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; any other value makes the list access throw.
        val row = items[index]
        // Keyed on Unit, so the load runs once each time this slot enters composition and is not
        // repeated when index or items change while it stays composed.
        LaunchedEffect(Unit) {
            val state = row.loadViewStates()
            FocusDetector.addEvent(
                state = state
            )
        }
        val rowState by row.state.watchAsScopedState()
        // Rebuilt only when columns changes. mapNotNull drops columns the row has no cell for, so
        // with three columns and no cell for the second, cellEditors holds two entries.
        val cellEditors = remember(columns) {
            columns.mapNotNull {
                row.find(it.id)
            }
        }
        // The unkeyed derivedStateOf re-evaluates on every change to selectedRowIds but notifies
        // readers only when the boolean flips. Adding another row's id leaves this value false, so
        // this row does not recompose.
        val isRowSelected by remember { derivedStateOf { selectedRowIds.value.contains(row.id) } }
        // Reads isRowSelected, so the background modifier changes only when selection actually
        // toggles for this row, or when the selected color changes.
        val isSelectedModifier by remember(selectedContainerColor) {
            derivedStateOf {
                if (isRowSelected) Modifier.background(selectedContainerColor) else Modifier
            }
        }

        // The same style State goes into LazyRowEntry's keys and into RowLine.
        val style = row.decorators.watchAsState()
        // The content is rebuilt when index, style, decorate or rowDecorators changes. Every row
        // drawn by this instance gets the same offset Animatable.
        LazyRowEntry(
            offset = offset,
            keys = arrayOf(index, style, decorate, rowDecorators),
        ) {
            // selectedState and selectedModifier are lambdas, so the row reads the current
            // selection each time it is called, not the value at composition.
            row.RowLine(
                editor = editor,
                index = index,
                columnIds = columnIds,
                showRowNumbers = showRowNumbers,
                singleClickRowEdit = singleClickRowEdit,
                showDivider = decorate,
                cellEditors = cellEditors,
                visibleLimitInRows = visibleLimitInRows,
                state = rowState,
                style = style,
                selectedRowIds = selectedRowIds.value,
                onDelete = { field ->
                    onDelete(field)
                },
                selectedState = {
                    isRowSelected
                },
                onFocus = { identifier ->
                    onFocus(identifier)
                },
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                onUpload = { fields, completed ->
                    onUpload(fields, completed)
                },
                onCapture = { fields, completed ->
                    onCapture(fields, completed)
                },
                selectedModifier = {
                    isSelectedModifier
                },
                onFieldChange = { field ->
                    onFieldChange(field)
                },
                onBlur = { field ->
                    onBlur(field)
                },
                position = position,
                readonly = readonly,
                maxAllowedSizeMB = maxAllowedSizeMB
            )
        }
    }
}
