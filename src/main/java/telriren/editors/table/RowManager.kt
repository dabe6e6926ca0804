package telriren.editors.table

import cinematic.MutableLive
import telriren.Decorator
import telriren.editors.components.ComponentEditor
import telriren.tools.validation.ComponentValidity

/** The decorators of a row: its own, and those of each cell by column id. */
data class RowDecorators(val row: List<Decorator> = emptyList(), val cells: Map<String, List<Decorator>> = emptyMap())

/** One row of a table as the document gives it. */
data class Row(val id: String, val decorators: RowDecorators = RowDecorators())

/** The live state of a row: whether every cell is valid. */
data class RowState(val rowId: String, val isValid: Boolean)

/** Holds one row: its cell editors by column id, and the nested tables under it in a collection. */
class RowManager(
    val row: Row,
    private val cells: Map<String, ComponentEditor>,
    val children: List<TableEditor> = emptyList(),
) {
    val id: String get() = row.id
    val decorators = MutableLive(row.decorators.row)
    /**
     * This is declared before init, so the state exists before any cell watcher fires.
     */
    val state = MutableLive(loadViewStates())

    init {
        // Any change to any cell recomputes the row's validity.
        cells.values.forEach { cell -> cell.state.watch { state.value = loadViewStates() } }
    }

    fun all(): List<ComponentEditor> = cells.values.toList()

    /**
     * A null or unknown column id gives null.
     */
    fun find(columnId: String?): ComponentEditor? = cells[columnId]

    /** The row's state as its cells stand now. */
    fun loadViewStates() = RowState(id, cells.values.all { it.state.value.validity == ComponentValidity.Valid })
}
