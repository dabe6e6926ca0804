package telriren.editors.collection.entries

import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor

/** One line of a collection's list: a table's header or one of its rows; hidden under a collapsed row. */
sealed class LazyEntry {
    abstract val id: String
    abstract val table: TableEditor
    abstract val hidden: Boolean
    abstract val isValid: Boolean
}

/**
 * The header line of [table]. Entries are data classes, so two with the same fields are equal, and
 * a list can tell an unchanged entry from a changed one.
 */
data class TableEntry(
    override val id: String,
    override val table: TableEditor,
    override val hidden: Boolean,
    override val isValid: Boolean,
) : LazyEntry()

/** A row of [table]; [number] is 1-based, [expanded] tells whether its nested tables show. */
data class RowEntry(
    override val id: String,
    override val table: TableEditor,
    val manager: RowManager,
    val number: Int,
    val expanded: Boolean,
    override val hidden: Boolean,
    override val isValid: Boolean,
) : LazyEntry()
