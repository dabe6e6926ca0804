/*
 * Shows up to two filter dialogs, one for a table editor and one for a collection editor. Each
 * appears only when its editor is non-null and its show flag is true, and the two checks are
 * independent, so both can be open at once. The caller owns the flags and clears them through the
 * dismiss callbacks. Internal signals from either filter view go to the context's capture
 * callback, or are not forwarded when it is null.
 */
package telriren.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cinematic.watchAsState
import telriren.collection.telrirenDialogProperty
import telriren.components.filter.CollectionFilterView
import telriren.components.filter.TableFilterView
import telriren.editors.collection.CollectionEditor
import telriren.editors.table.TableEditor

@Composable
internal fun FormFilterDialogs(
    ctx: FormContext,
    table: TableEditor?,
    showTableFilters: Boolean,
    onDismissTableFilters: () -> Unit,
    collection: CollectionEditor?,
    showCollectionFilters: Boolean,
    onDismissCollectionFilters: () -> Unit,
) {
    if (table != null && showTableFilters) {
        // Observe the filter state so the dialog recomposes when it changes.
        val tableFilterState = table.filters.state.watchAsState()
        // The same dismiss callback closes the dialog from outside and from inside the filter
        // view.
        Dialog(onDismissRequest = onDismissTableFilters, properties = telrirenDialogProperty) {
            // The field position comes from the context map by component id and is null when the
            // id has no entry.
            TableFilterView(
                id = table.id,
                filters = table.filters,
                fieldPosition = ctx.fieldPositionMap[table.component.id],
                state = tableFilterState,
                modifier = Modifier.fillMaxWidth(),
                onInternalSignal = if (ctx.onCapture != null) {
                    // Keyed on ctx, and it reads onCapture again at each call, so a later null
                    // capture means the signal is dropped.
                    remember(ctx) {
                        { signal -> ctx.onCapture?.invoke(signal) }
                    }
                } else null,
                onDismiss = onDismissTableFilters,
            )
        }
    }
    // Unlike the table dialog, no filter state is observed here, so the view gets only the filters
    // object.
    if (collection != null && showCollectionFilters) {
        Dialog(onDismissRequest = onDismissCollectionFilters, properties = telrirenDialogProperty) {
            CollectionFilterView(
                id = collection.id,
                filters = collection.filters,
                modifier = Modifier.fillMaxWidth(),
                onInternalSignal = if (ctx.onCapture != null) {
                    remember(ctx) {
                        { signal -> ctx.onCapture?.invoke(signal) }
                    }
                } else null,
                onDismiss = onDismissCollectionFilters,
            )
        }
    }
}
