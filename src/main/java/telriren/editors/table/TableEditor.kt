package telriren.editors.table

import cinematic.MutableLive
import telriren.Decorator
import telriren.editors.components.Component
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorState
import telriren.table.Column
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

/** The live state of a table: its columns, whether rows show decorators, and its validity. */
data class TableEditorState(
    val columns: List<Column>,
    val decorate: Boolean,
    override val validity: ComponentValidity,
    override val visibility: Visibility = Visibility.Visible,
) : EditorState

/** All rows of a table, and those its filters keep, in their order. */
data class RowsState(val all: List<RowManager>, val visible: List<RowManager>)

/** The rows of a table, kept in step with its filters. */
class TableRows(all: List<RowManager>, filters: TableFilters) {
    /**
     * The visible rows start from the filters as they stand now.
     */
    val state = MutableLive(RowsState(all, filters.state.value.apply(all)))

    init {
        // [all] is fixed here. Only the visible list follows filter changes.
        filters.state.watch { state.value = RowsState(all, it.apply(all)) }
    }
}

/** A table field: its columns, its rows, their selection and the filters over them. */
class TableEditor(
    component: Component,
    columns: List<Column>,
    rows: List<RowManager>,
    decorate: Boolean = false,
    rowDecorators: List<Decorator> = emptyList(),
    filters: List<ColumnFilter<*>> = emptyList(),
    sorter: ColumnSorter? = null,
) : ComponentEditor(component) {
    override val state = MutableLive(
        TableEditorState(
            columns,
            decorate,
            if (required && rows.isEmpty()) ComponentValidity.Invalid("$title is required") else ComponentValidity.Valid,
        )
    )
    val filters = TableFilters(filters, sorter)
    /**
     * The filters parameter hides this property, so this.filters is needed to reach the
     * TableFilters.
     */
    val rows = TableRows(rows, this.filters)
    val rowDecorators = MutableLive(rowDecorators)
    val selectedRowIds = MutableLive<List<String>>(emptyList())

    fun select(rowId: String) {
        // Keeps the selection free of duplicates.
        if (rowId !in selectedRowIds.value) selectedRowIds.value += rowId
    }

    fun unselect(rowId: String) {
        // Removing an id that is not selected changes nothing.
        selectedRowIds.value -= rowId
    }

    fun selectAll() {
        // This replaces the selection with the visible rows only, so selected rows that are
        // filtered out are dropped.
        selectedRowIds.value = rows.state.value.visible.map { it.id }
    }

    fun unselectAll() {
        selectedRowIds.value = emptyList()
    }
}
