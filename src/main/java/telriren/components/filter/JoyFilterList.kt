/*
 * Renders a padded vertical panel with an optional sort section and an optional scrollable filter
 * section, handing each section's content to caller-supplied composable slots. The sort section
 * appears only when a sorter is given, and the filter section only when the list has at least one
 * filter.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.tooling.JoyCategoryTitle

@Composable
fun JoyFilterList(
    columnSorter: ColumnSorter?,
    columnFilters: List<ColumnFilter<*>>?,
    modifier: Modifier = Modifier,
    sorter: @Composable ((ColumnSorter) -> Unit),
    filter: @Composable ((Int, ColumnFilter<*>) -> Unit)
) {
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .padding(8.dp)
            .then(modifier)
    ) {
        columnSorter?.let {
            JoyCategoryTitle(
                text = "Sort",
                modifier = Modifier.testTag("sort-category-title")
            )

            // With a null sorter, neither the title nor the slot is drawn.
            sorter(it)
        }

        if (!columnFilters.isNullOrEmpty()) {
            JoyCategoryTitle(
                text = "Filters",
                modifier = Modifier.testTag("filters-category-title")
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The filter rows scroll on their own, are clipped to the theme's large shape and are
            // spaced 6dp apart.
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .verticalScroll(rememberScrollState())
                    .clip(MaterialTheme.shapes.large),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each filter is passed with its list position, so the third filter gets index 2.
                columnFilters.forEachIndexed { index, columnFilter ->
                    filter(index, columnFilter)
                }
            }
        }
    }
}
