/*
 * Shows the filters and sort order of one table in a surface that ends with a Done button. The
 * text and date filters edited here write straight into the table's filters through a local
 * update, which applies each new value and then sends it to the host as a Change signal. The sort
 * button writes a flipped sorter directly and sends no signal.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.FieldPosition
import telriren.Signal
import telriren.editors.table.ColumnFilter
import telriren.editors.table.FilterState
import telriren.editors.table.TableFilters

/**
 * The filters of a table: a text field or a date field per column filter, and the sort order when
 * the table has a sorter. Each edit applies at once and is told to [onInternalSignal] as a Change.
 */
@Composable
fun TableFilterView(
    id: String,
    filters: TableFilters,
    fieldPosition: FieldPosition?,
    state: FilterState,
    modifier: Modifier = Modifier,
    onInternalSignal: ((Signal<Any>) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The filter is set before the signal is sent, so the host sees the filter already applied.
    // Clearing a text filter sends null, because the text field turns an empty string into null
    // first.
    fun <T : Any> update(filter: ColumnFilter<T>, value: T?) {
        filters.set(filter, value)
        onInternalSignal?.invoke(Signal.Change(value))
    }
    Surface(modifier.testTag("filters-$id"), shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(16.dp)) {
            // The sorter and filters are read from the state passed in, and the two lambdas draw
            // the sort line and each filter, the latter with its index.
            JoyFilterList(
                columnSorter = state.sorter,
                columnFilters = state.filters,
                sorter = { sorter ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight pushes the sort button to the line's end.
                        Text(sorter.column.title, Modifier.weight(1f))
                        // Sorting keeps the same column and only flips its direction through a
                        // copy, so an ascending sort on Task becomes descending.
                        TextButton(
                            onClick = { filters.sort(sorter.copy(ascending = !sorter.ascending)) },
                            modifier = Modifier.testTag("sort-$id"),
                        ) { Text(if (sorter.ascending) "Ascending" else "Descending") }
                    }
                },
                filter = { index, filter ->
                    when (filter) {
                        is ColumnFilter.Text -> OutlinedTextField(
                            value = filter.value ?: "",
                            onValueChange = { update(filter, it.ifEmpty { null }) },
                            label = { Text(filter.column.title) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("filter-$id-$index"),
                        )

                        is ColumnFilter.Date -> Column {
                            Text(filter.column.title, style = MaterialTheme.typography.labelMedium)
                            // The date format comes from the field position's column with the
                            // filter's column id. It is null when there is no position or no such
                            // column.
                            JoyFilterDateField(
                                value = filter.value,
                                format = fieldPosition?.columns?.firstOrNull { it.id == filter.column.id }?.format,
                                timeZone = filter.timeZone,
                                id = "filter-$id-$index",
                                onChange = { update(filter, it) },
                            )
                        }
                    }
                },
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Done only dismisses the view, because every edit has already been applied.
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("filters-done-$id")) { Text("Done") }
            }
        }
    }
}

/** The filters of a collection, over its root table; it watches their state itself. */
@Composable
fun CollectionFilterView(
    id: String,
    filters: TableFilters,
    modifier: Modifier = Modifier,
    onInternalSignal: ((Signal<Any>) -> Unit)?,
    onDismiss: () -> Unit,
) = TableFilterView(id, filters, null, filters.state.watchAsState(), modifier, onInternalSignal, onDismiss)
