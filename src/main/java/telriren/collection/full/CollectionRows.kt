/*
 * Draws the lines of a collection inside a JoyTableEntryScope: a title line for each nested table,
 * a header line and one line per row. The header and row lines lay out the same control cells in
 * the same order (checkbox, optional row number, optional edit button, optional decorators,
 * expand), followed by one item per column. The same flags must therefore reach both, or the cells
 * stop lining up under their heads. Row cells turn every editor signal into a CellEvent that names
 * this row, its nested table and the collection, and the collection editor keeps the selection and
 * expansion that these lines toggle. rowEntryEffect publishes a row's view states when it comes
 * into view.
 */
package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import telriren.ComponentEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Page
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.ComponentEditor
import telriren.events.Target
import telriren.table.Column
import telriren.table.full.JoyTableEntryScope
import telriren.table.full.lazyrow.TableCheckbox
import telriren.table.full.tabular.CellModifier
import telriren.table.full.tabular.ColumnHeaderContent
import telriren.table.full.tabular.EditRowButton
import telriren.table.full.tabular.FocusDetector
import telriren.table.full.tabular.JoyTableCell
import telriren.table.full.tabular.RowDecoratorContent
import telriren.table.full.tabular.RowNumberContent
import telriren.table.full.tabular.SingleClickRowEditContent
import telriren.table.full.tabular.decoratorColumnWidth
import telriren.tooling.JoyDecorators
import telriren.utils.Attachment

/** The width of a control column: selection, row number, edit button. */
val controlWidth = 48.dp

/**
 * These aliases are plain Strings and add no checking, so any String can be passed where one of
 * them is asked for.
 */
typealias DocID = String
typealias DocIdentifier = String
typealias FileID = String
typealias FieldPositionID = String
/**
 * Focus, blur and change callbacks all take the same cell event type.
 */
typealias OnFocus = (ComponentEvent.CellEvent<*>) -> Unit
typealias OnBlur = (ComponentEvent.CellEvent<*>) -> Unit
typealias OnFieldChange = (ComponentEvent.CellEvent<*>) -> Unit
/**
 * The start callback may return null. For capture, only the first string of the list is kept.
 */
typealias StartFileProcess = suspend (ComponentEvent.CellEvent<*>) -> List<String>?
typealias EndFileProcess = (ComponentEvent.CellEvent<*>) -> Unit

/** The title line of a nested table: its name and how many rows it shows. */
@Suppress("UNUSED_PARAMETER")
fun JoyTableEntryScope.table(
    state: Animatable<Float, AnimationVector1D>,
    entry: TableEntry,
    readonly: Boolean,
    page: Page,
    onTableChange: OnFieldChange,
    collectionEditor: CollectionEditor,
) {
    // The count is read from the rows state's current value without watching it, so it changes
    // only when this line is drawn again, for example after the collection rebuilds its entries.
    control("table-title", 320.dp) {
        Text(
            "${entry.table.title} (${entry.table.rows.state.value.visible.size})",
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.testTag("table-title-${entry.id}"),
        )
    }
}

/** The header line of a nested table: select-all, the control column heads (the expand column has none) and the column titles. */
fun JoyTableEntryScope.collectionTableMenu(
    entry: TableEntry,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    decorate: Boolean,
    decoratorConfig: DecoratorConfig,
    columns: List<Column>,
    editor: CollectionEditor,
    readonly: Boolean,
    selectedState: State<List<CollectionSelection>>,
) {
    control("checkbox", controlWidth) {
        val rows = editor.rowsOf(entry)
        // This is true only when the table has at least one shown row and every shown row's entry
        // id is in the selection. For example, with two shown rows and one selected it is false,
        // and clicking it then selects both through selectAll.
        val allSelected = rows.isNotEmpty() && rows.all { row -> selectedState.value.any { it.entryId == row.id } }
        // The third argument is whether the table has any shown rows.
        TableCheckbox(entry.id, allSelected, rows.isNotEmpty(), { editor.selectAll(entry, it) }, readonly)
    }
    if (showRowNumbers) control("row-number", controlWidth) { RowNumberContent() }
    if (singleClickRowEdit) control("edit-row", controlWidth) { SingleClickRowEditContent() }
    if (decorate) control("row-decorator", decoratorColumnWidth(decoratorConfig.visibleLimitInRows)) { RowDecoratorContent() }
    // The expand column has an empty head so that the column titles stay aligned with the rows'
    // expand buttons.
    control("expand", controlWidth) {}
    // Column headers are keyed by column id, as the row cells are.
    items(columns, key = { it.id }) { ColumnHeaderContent(it) }
}

/** The line of one collection row: selection, number, edit button, decorators, expand button and cells. */
fun JoyTableEntryScope.collectionRowMenu(
    entry: RowEntry,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    decorate: Boolean,
    decoratorConfig: DecoratorConfig,
    columns: List<Column>,
    editor: CollectionEditor,
    isSelected: Boolean,
    readOnly: Boolean,
    rowContainerModifier: Modifier,
    decorators: List<Decorator>,
    onFocus: OnFocus,
    page: Page,
    documentId: DocID,
    documentIdentifier: DocIdentifier,
    fileId: FileID,
    fieldPositionId: FieldPositionID,
    onUpload: StartFileProcess,
    onDelete: EndFileProcess,
    onCapture: StartFileProcess,
    onFieldChange: OnFieldChange,
    onBlur: OnBlur,
    maxAllowedSizeMB: Int?,
) {
    // Only this row's id goes into rowIds. The schema id is the nested table's id, while the table
    // id and identifier are the collection editor's, so a host tells apart rows of different
    // nested tables by the schema.
    fun eventOf(source: ComponentEditor, attachments: List<Attachment>? = null) = ComponentEvent.CellEvent(
        source, page, listOf(entry.manager.id), attachments, entry.table.id, documentId, documentIdentifier,
        editor.id, editor.identifier, fileId, fieldPositionId, Target.FieldUpdate.value,
    )
    control("checkbox", controlWidth) {
        // The row checkbox is always passed true, unlike the header's, and checking or unchecking
        // it adds or removes this entry's selection.
        TableCheckbox(entry.id, isSelected, true, { if (it) editor.select(entry) else editor.unselect(entry) }, readOnly)
    }
    // The number is the row's 1-based position among the visible rows of its own table.
    if (showRowNumbers) control("row-number", controlWidth) { Text("${entry.number}") }
    // The edit button sends a focus event whose source is the row's table, not a cell editor. The
    // button is passed false when the row is read-only.
    if (singleClickRowEdit) control("edit-row", controlWidth) { EditRowButton(!readOnly) { onFocus(eventOf(entry.table)) } }
    if (decorate) control("row-decorator", decoratorColumnWidth(decoratorConfig.visibleLimitInRows)) {
        // The table's row decorators come first, followed by the decorators passed in, and the row
        // limit from the config caps how many are shown.
        JoyDecorators(entry.table.rowDecorators.value + decorators, decoratorConfig.visibleLimitInRows, null)
    }
    control("expand", controlWidth) {
        // The button appears only for rows that have nested tables. Clicking it flips the row's
        // expansion, and the icon and its description follow the entry's expanded flag.
        if (entry.manager.children.isNotEmpty()) IconButton(onClick = { editor.toggle(entry) }, modifier = Modifier.testTag("expand-${entry.id}")) {
            Icon(
                if (entry.expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (entry.expanded) "collapse" else "expand",
            )
        }
    }
    // The column ids are computed once per row and shared by all of its cells.
    val columnIds = columns.map { it.id }
    // Each cell gets the manager's current state value, and every cell callback wraps its source
    // editor into this row's event. Capture yields null when the callback returns null or an empty
    // list.
    items(columns, key = { it.id }) { column ->
        JoyTableCell(
            manager = entry.manager,
            state = entry.manager.state.value,
            column = column,
            columnIds = columnIds,
            readonly = readOnly,
            maxAllowedSizeMB = maxAllowedSizeMB,
            modifier = CellModifier.then(rowContainerModifier),
            onUpload = { source -> onUpload(eventOf(source)) },
            onDelete = { source, attachments -> onDelete(eventOf(source, attachments)) },
            onCapture = { source -> onCapture(eventOf(source))?.firstOrNull() },
            onFieldChange = { source -> onFieldChange(eventOf(source)) },
            onBlur = { source -> onBlur(eventOf(source)) },
            onFocus = { source -> onFocus(eventOf(source)) },
        )
    }
}

/** What a row does when it comes into view: publish its state. */
fun rowEntryEffect(entry: RowEntry): suspend CoroutineScope.() -> Unit = {
    FocusDetector.addEvent(entry.manager.loadViewStates())
}
