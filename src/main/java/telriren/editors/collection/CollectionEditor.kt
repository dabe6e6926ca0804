/*
 * Flattens a root table and the tables nested under its rows into one list of table and row
 * entries. The list is rebuilt whenever a watched rows state or row state changes, or when a row
 * is expanded or collapsed. The selection is kept apart from the entries as entry ids.
 */
package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.Component
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorState
import telriren.editors.table.TableEditor
import telriren.tools.validation.ComponentValidity

/** A selected row of a collection. */
data class CollectionSelection(val entryId: String, val tableId: String, val rowId: String)

/** A collection field: a [root] table whose rows hold nested tables, shown as one list of entries. */
class CollectionEditor(component: Component, val root: TableEditor) : ComponentEditor(component) {
    /**
     * The state and the filters are the root table's, so the collection's validity is the root
     * table's alone.
     */
    override val state: Live<EditorState> = root.state
    val filters get() = root.filters
    private val expanded = mutableSetOf<String>()
    val entries = MutableLive(entriesOf(root, "", false))
    val selection = MutableLive<List<CollectionSelection>>(emptyList())

    init {
        // The watch covers every table, row and nested table present when the editor is built, and
        // any change among them rebuilds the whole entry list.
        fun watch(table: TableEditor) {
            table.rows.state.watch { refresh() }
            table.rows.state.value.all.forEach { row ->
                row.state.watch { refresh() }
                row.children.forEach(::watch)
            }
        }
        watch(root)
    }

    /** Shows or hides the nested tables under a row. */
    fun toggle(entry: RowEntry) {
        // remove returns false when the id was absent, so one call both closes an open row and
        // opens a closed one.
        if (!expanded.remove(entry.id)) expanded += entry.id
        refresh()
    }

    fun select(entry: RowEntry) {
        // A selection is added only when none has this entry id, so selecting a row twice keeps
        // one selection.
        if (selection.value.none { it.entryId == entry.id })
            selection.value += CollectionSelection(entry.id, entry.table.id, entry.manager.id)
    }

    fun unselect(entry: RowEntry) {
        selection.value = selection.value.filterNot { it.entryId == entry.id }
    }

    /** The shown rows of the entry's table. */
    fun rowsOf(entry: TableEntry): List<RowEntry> =
        entries.value.filterIsInstance<RowEntry>().filter { it.table === entry.table && !it.hidden }

    /** Selects every shown row of the entry's table, or unselects them. */
    fun selectAll(entry: TableEntry, checked: Boolean) {
        rowsOf(entry).forEach { if (checked) select(it) else unselect(it) }
    }

    private fun refresh() {
        entries.value = entriesOf(root, "", false)
    }

    private fun entriesOf(table: TableEditor, parent: String, hidden: Boolean): List<LazyEntry> {
        val tableId = parent + table.id
        val valid = table.state.value.validity == ComponentValidity.Valid
        return listOf(TableEntry(tableId, table, hidden, valid)) +
            table.rows.state.value.visible.flatMapIndexed { index, row ->
                val id = "$tableId/${row.id}"
                val open = id in expanded
                // The number is the 1-based index among the visible rows. A nested entry is hidden
                // when any row above it is closed.
                listOf(RowEntry(id, table, row, index + 1, open, hidden, row.state.value.isValid)) +
                    row.children.flatMap { entriesOf(it, "$id/", hidden || !open) }
            }
    }
}
