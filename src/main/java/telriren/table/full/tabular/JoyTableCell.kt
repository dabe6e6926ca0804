package telriren.table.full.tabular

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cinematic.MutableLive
import cinematic.watchAsState
import telriren.Decorator
import telriren.Field
import telriren.FieldPosition
import telriren.Page
import telriren.Signal
import telriren.collection.full.controlWidth
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.data
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.table.RowState
import telriren.editors.table.TableEditor
import telriren.table.Column
import telriren.table.full.cellWidth
import telriren.table.full.lazyrow.TableCheckbox
import telriren.table.preview.JoyTableCellPreview
import telriren.tooling.JoyDecorators
import telriren.tooling.JoyEditorInput
import telriren.utils.Attachment

/**
 * One cell of a row: the input of its editor, or, where it has none or the cell is read-only, its
 * preview, which a tap, unless read-only, focuses.
 */
@Composable
fun JoyTableCell(
    manager: RowManager,
    state: RowState,
    column: Column,
    columnIds: List<String>,
    readonly: Boolean,
    maxAllowedSizeMB: Int?,
    modifier: Modifier,
    onUpload: suspend (AbstractFileEditor) -> List<String>?,
    onDelete: (AbstractFileEditor, List<Attachment>) -> Unit,
    onCapture: suspend (AbstractCompStringEditor) -> String?,
    onFieldChange: (ComponentEditor) -> Unit,
    onBlur: (ComponentEditor) -> Unit,
    onFocus: (ComponentEditor) -> Unit,
) {
    val cell = manager.find(column.id)
    val preview = @Composable {
        Box(
            Modifier.fillMaxSize().clickable(enabled = cell != null && !readonly) { cell?.let(onFocus) },
            contentAlignment = Alignment.CenterStart,
        ) {
            JoyTableCellPreview(cell, column.id, null, Modifier)
        }
    }
    Box(modifier.testTag("cell-${manager.id}-${column.id}"), contentAlignment = Alignment.CenterStart) {
        if (cell == null) preview() else JoyEditorInput(cell, Origin.Row, readonly, Modifier.fillMaxWidth(), onUpload, onDelete, onCapture, { signal ->
            when (signal) {
                is Signal.Focus -> onFocus(cell)
                is Signal.Blur -> onBlur(cell)
                is Signal.Change -> onFieldChange(cell)
            }
        }, preview)
    }
}

@Composable
fun EditRowButton(enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag("edit-row")) {
        Icon(Icons.Outlined.Edit, contentDescription = "edit row")
    }
}

/** The header of the row-number column. */
@Composable
fun RowNumberContent() {
    Text("#", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The header of the edit-row column. */
@Composable
fun SingleClickRowEditContent() {
    Icon(Icons.Outlined.Edit, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
}

/** The header of the row-decorator column. */
@Composable
fun RowDecoratorContent() {
    Text("Tags", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/** The decorators of the table's rows and of this row, up to [visibleLimit]. */
@Composable
fun RowDecoratorsContent(item: RowManager, rowDecorators: List<Decorator>, visibleLimit: Int) {
    JoyDecorators(rowDecorators + item.decorators.watchAsState(), visibleLimit, null)
}

@Composable
fun ColumnHeaderContent(column: Column) {
    Text(column.title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Tells which rows have come into view, with their state. */
object FocusDetector {
    val events = MutableLive<RowState?>(null)

    fun addEvent(state: RowState) {
        events.value = state
    }
}

/**
 * Draws this row as one line: its selection box, number, edit button, decorators and cells; cell
 * events reach the callbacks as [Field]s.
 */
@Composable
internal fun RowManager.RowLine(
    editor: TableEditor,
    index: Int,
    columnIds: List<String>,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    showDivider: Boolean,
    cellEditors: List<ComponentEditor>,
    visibleLimitInRows: Int,
    state: RowState,
    style: List<Decorator>,
    selectedRowIds: List<String>,
    onDelete: (Field?) -> Unit,
    selectedState: () -> Boolean,
    onFocus: (String?) -> Unit,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    onUpload: (Field?, Field?) -> Unit,
    onCapture: (Field?, Field?) -> Unit,
    selectedModifier: () -> Modifier,
    onFieldChange: (Field?) -> Unit,
    onBlur: (Field?) -> Unit,
    position: FieldPosition?,
    readonly: Boolean,
    maxAllowedSizeMB: Int?,
) {
    fun fieldOf(source: ComponentEditor) = Field(source.id, source.data)
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(controlWidth)) {
            TableCheckbox(id, selectedState(), true, { if (it) editor.select(id) else editor.unselect(id) }, readonly)
        }
        if (showRowNumbers) Text("${index + 1}", Modifier.width(controlWidth))
        if (singleClickRowEdit) EditRowButton(!readonly) { onFocus(editor.identifier) }
        if (showDivider) RowDecoratorsContent(this@RowLine, style, visibleLimitInRows)
        editor.state.value.columns.filter { it.id in columnIds }.forEach { column ->
            JoyTableCell(
                manager = this@RowLine,
                state = state,
                column = column,
                columnIds = columnIds,
                readonly = readonly,
                maxAllowedSizeMB = maxAllowedSizeMB,
                modifier = Modifier.width(cellWidth).then(selectedModifier()),
                onUpload = { source -> onUpload(fieldOf(source), null); null },
                onDelete = { source, _ -> onDelete(fieldOf(source)) },
                onCapture = { source -> onCapture(fieldOf(source), null); null },
                onFieldChange = { source -> onFieldChange(fieldOf(source)) },
                onBlur = { source -> onBlur(fieldOf(source)) },
                onFocus = { source -> onFocus(source.identifier) },
            )
        }
    }
}
