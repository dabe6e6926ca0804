/*
 * Covers table filtering and sorting from two sides. The composables JoyFilterList,
 * FormFilterDialogs and JoyFilterDateField list and edit filters. FilterState.apply turns a sorter
 * and filters into the row list that is kept. The UI tests type or click, then read
 * table.rows.state.value.visible, which shows that the dialog writes through to the table's row
 * state. The other tests call FilterState.apply directly on hand-built rows to check zone-aware
 * day matching, where empty cells go in a sort, and dropdown cells matched by their shown text.
 */
package telriren.components.filter

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.datetime.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.Component
import telriren.editors.components.ComponentEditor
import telriren.editors.components.Option
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.number.NumberEditor
import telriren.editors.table.*
import telriren.editors.text.TextEditor
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.table.Column
import telriren.utils.instantFrom

class FiltersTest {
    @get:Rule
    val rule = createComposeRule()

    private val col = Column("c", "Name")

    /**
     * Each row has one cell under column id "c", which matches col, so every filter and sorter
     * here targets that cell.
     */
    private fun row(id: String, cell: ComponentEditor) = RowManager(Row(id), mapOf("c" to cell))

    private fun ids(rows: List<RowManager>) = rows.map { it.id }

    /**
     * Each name becomes row r<i> with a text cell. The single Text filter on col is what the
     * dialog renders as filter-t-0.
     */
    private fun table(vararg names: String) = TableEditor(
        Component("t", "Parts"), listOf(col),
        names.mapIndexed { i, name -> row("r$i", TextEditor(Component("n$i", "Name"), name)) },
        filters = listOf(ColumnFilter.Text(col)),
    )

    @Test
    fun filterListShowsSortAndOneSlotPerFilterOnlyWhenGiven() {
        var sorter by mutableStateOf<ColumnSorter?>(ColumnSorter(col))
        var filters by mutableStateOf<List<ColumnFilter<*>>?>(listOf(ColumnFilter.Text(col), ColumnFilter.Date(col)))
        rule.setContent {
            MaterialTheme {
                // The sort and filter sections appear only when given. Each filter gets its own
                // slot, indexed by its position in the list.
                JoyFilterList(sorter, filters, sorter = { Text("sorter") }, filter = { i, _ -> Text("slot $i") })
            }
        }
        listOf("sort-category-title", "filters-category-title").forEach { rule.onNodeWithTag(it).assertExists() }
        listOf("sorter", "slot 0", "slot 1").forEach { rule.onNodeWithText(it).assertExists() }
        sorter = null
        // An empty filter list hides the filters title, just as null does.
        filters = emptyList()
        rule.onNodeWithTag("sort-category-title").assertDoesNotExist()
        rule.onNodeWithTag("filters-category-title").assertDoesNotExist()
        filters = null
        rule.onNodeWithTag("filters-category-title").assertDoesNotExist()
    }

    @Test
    fun typingInTheDialogTextFilterKeepsMatchingRows() {
        val table = table("Alpha", "alps", "Graph")
        rule.setContent {
            MaterialTheme {
                FormFilterDialogs(FormContext(mapOf(), null), table, true, {}, null, false, {})
            }
        }
        rule.onNodeWithTag("filter-t-0").performTextInput("al")
        // Matching ignores case and looks for a substring: "al" keeps Alpha and alps but not
        // Graph.
        assertEquals(listOf("r0", "r1"), ids(table.rows.state.value.visible))
        // performTextInput appends, so the filter text becomes "alph" and only Alpha remains.
        rule.onNodeWithTag("filter-t-0").performTextInput("ph")
        assertEquals(listOf("r0"), ids(table.rows.state.value.visible))
        rule.onNodeWithTag("filter-t-0").performTextClearance()
        // Clearing the text brings back every row in its original order.
        assertEquals(listOf("r0", "r1", "r2"), ids(table.rows.state.value.visible))
    }

    @Test
    fun dialogOpensWhenAskedAndClosesThroughItsCallback() {
        var show by mutableStateOf(false)
        var dismissed = 0
        rule.setContent {
            MaterialTheme {
                // The dialog shows only while show is true. Closing it goes entirely through the
                // callback, which here counts the call and resets show.
                FormFilterDialogs(FormContext(mapOf(), null), table("a"), show, { dismissed++; show = false }, null, false, {})
            }
        }
        rule.onNodeWithTag("filters-t").assertDoesNotExist()
        show = true
        rule.onNodeWithTag("filters-t").assertExists()
        rule.onNodeWithTag("filters-done-t").performClick()
        assertEquals(1, dismissed)
        rule.onNodeWithTag("filters-t").assertDoesNotExist()
    }

    @Test
    fun dateFilterFieldSetsADayFromThePickerAndClears() {
        val zone = TimeZone.of("Asia/Tokyo")
        var value by mutableStateOf<Long?>(null)
        rule.setContent {
            MaterialTheme {
                JoyFilterDateField(value, "MM/DD/YYYY", zone, "f", onChange = { value = it })
            }
        }
        rule.onNodeWithText("-Select date-").assertExists()
        rule.onNodeWithText("Add date").performClick()
        // Picks the day-15 cell in the picker's shown month by matching its label together with a
        // click action.
        rule.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
        rule.onNodeWithTag("comp-submit-f").performClick()
        rule.onNodeWithTag("dialog-f").assertDoesNotExist()
        // The stored value is the start of day 15 in the given zone, so the local hour is 0.
        val day = instantFrom(value!!).toLocalDateTime(zone)
        assertEquals(15, day.dayOfMonth)
        assertEquals(0, day.hour)
        rule.onNodeWithText("/15/", substring = true).assertExists()

        rule.onNodeWithText("Clear").performClick()
        assertNull(value)
        rule.onNodeWithText("-Select date-").assertExists()
    }

    @Test
    fun dateFilterKeepsRowsOnTheSameDayInItsZone() {
        val zone = TimeZone.of("America/New_York")
        // Converts a local wall-clock time in the test zone to epoch milliseconds.
        fun at(day: Int, hour: Int, minute: Int) = LocalDateTime(2026, 3, day, hour, minute).toInstant(zone).toEpochMilliseconds()
        val rows = listOf(
            row("late", DateEditor(Component("a", "D"), at(10, 23, 30))),
            row("next", DateEditor(Component("b", "D"), at(11, 0, 30))),
            row("early", DateEditor(Component("c", "D"), at(10, 0, 10))),
            row("empty", DateEditor(Component("d", "D"))),
        )
        // The filter's own time of day is ignored; a row is kept when its cell falls on the same
        // local day in the zone. So 00:10 and 23:30 on day 10 match, while 00:30 on day 11 and the
        // empty cell do not.
        val state = FilterState(null, listOf(ColumnFilter.Date(col, at(10, 12, 0), zone)))
        assertEquals(listOf("late", "early"), ids(state.apply(rows)))
    }

    @Test
    fun sorterOrdersRowsWithEmptyCellsFirstAscending() {
        val rows = listOf(3.0, null, 1.0, 2.0).map { row("$it", NumberEditor(Component("$it", "N"), it)) }
        val open = listOf(ColumnFilter.Text(col))
        // Ascending order puts the empty cell first. Descending reverses the whole order, so the
        // empty cell moves last.
        assertEquals(listOf("null", "1.0", "2.0", "3.0"), ids(FilterState(ColumnSorter(col), open).apply(rows)))
        assertEquals(listOf("3.0", "2.0", "1.0", "null"), ids(FilterState(ColumnSorter(col, false), open).apply(rows)))
    }

    @Test
    fun dropdownCellsFilterAndSortByTheOptionsShownValue() {
        val rows = listOf("Metal", "Wood", "Plastic", null).map { row("$it", DropdownEditor(Component("$it", "Kind"), it?.let { v -> Option(v.lowercase(), v) })) }
        fun kept(text: String) = ids(FilterState(null, listOf(ColumnFilter.Text(col, text))).apply(rows))
        // No cell's text contains "value", so that filter keeps nothing. "wood" keeps only Wood,
        // and the empty cell never matches a text filter.
        assertEquals(emptyList<String>(), kept("value"))
        assertEquals(listOf("Wood"), kept("wood"))
        // Sorting uses the options' shown values alphabetically, with the empty cell first.
        assertEquals(listOf("null", "Metal", "Plastic", "Wood"), ids(FilterState(ColumnSorter(col), emptyList()).apply(rows)))
    }
}
