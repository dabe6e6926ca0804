package telriren.editors.table

import cinematic.MutableLive
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import telriren.editors.components.ComponentEditor
import telriren.editors.components.Option
import telriren.editors.components.data
import telriren.table.Column
import telriren.utils.instantFrom

/** A cell's value as filters and sorting read it: a dropdown's chosen option as the value it shows. */
private val ComponentEditor?.shown: Any? get() = data.let { if (it is Option) it.value else it }

/** A filter on one column; a filter with no value lets every row through. */
sealed class ColumnFilter<T : Any>(val column: Column, val value: T?) {
    abstract fun with(value: T?): ColumnFilter<T>

    protected abstract fun accepts(value: T, data: Any?): Boolean

    /**
     * A filter with a null value passes every row. A missing cell reads as null.
     */
    fun matches(row: RowManager): Boolean = value?.let { accepts(it, row.find(column.id).shown) } ?: true

    /** Keeps rows whose cell contains the text, case aside. */
    class Text(column: Column, value: String? = null) : ColumnFilter<String>(column, value) {
        override fun with(value: String?) = Text(column, value)
        /**
         * A null cell never matches. An empty filter text matches every non-null cell. For
         * example, "Ab" matches "cab".
         */
        override fun accepts(value: String, data: Any?) = data?.toString()?.contains(value, ignoreCase = true) == true
    }

    /** Keeps rows whose date cell falls on the same day as the filter, in [timeZone]. */
    class Date(column: Column, value: Long? = null, val timeZone: TimeZone = TimeZone.currentSystemDefault()) :
        ColumnFilter<Long>(column, value) {
        /**
         * The time zone carries over to the new filter, so day matching stays the same.
         */
        override fun with(value: Long?) = Date(column, value, timeZone)
        /**
         * Cells that are not Long are rejected. Days are compared in [timeZone], so 23:30 and
         * 00:30 the next day do not match.
         */
        override fun accepts(value: Long, data: Any?) = data is Long && day(data) == day(value)
        private fun day(millis: Long) = instantFrom(millis).toLocalDateTime(timeZone).date
    }
}

/** Orders rows by one column's values. */
data class ColumnSorter(val column: Column, val ascending: Boolean = true)

/** The filter and sort state of a table. */
data class FilterState(val sorter: ColumnSorter?, val filters: List<ColumnFilter<*>>) {
    fun apply(rows: List<RowManager>): List<RowManager> {
        // Every filter must pass. An empty filter list keeps all rows.
        val kept = rows.filter { row -> filters.all { it.matches(row) } }
        val sorter = sorter ?: return kept
        @Suppress("UNCHECKED_CAST")
        val order = compareBy(nullsFirst<Comparable<Any>>()) { row: RowManager -> row.find(sorter.column.id).shown as? Comparable<Any> }
        // Reversing moves nulls last. sortedWith is stable, so equal rows keep their given order.
        return kept.sortedWith(if (sorter.ascending) order else order.reversed())
    }
}

/** The live filter and sort state of a table; each change applies to the table's rows. */
class TableFilters(filters: List<ColumnFilter<*>>, sorter: ColumnSorter?) {
    val state = MutableLive(FilterState(sorter, filters))

    fun <T : Any> set(filter: ColumnFilter<T>, value: T?) {
        // Filters are matched by identity. Pass the instance that the current state holds, because
        // a filter replaced by an earlier set matches nothing.
        state.value = state.value.copy(filters = state.value.filters.map { if (it === filter) filter.with(value) else it })
    }

    fun sort(sorter: ColumnSorter?) {
        // A null sorter brings back the rows' given order.
        state.value = state.value.copy(sorter = sorter)
    }
}
