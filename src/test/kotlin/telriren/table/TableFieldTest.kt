/*
 * Drives the tabular table body, the table label and header, and the read-only cell previews
 * against real TableEditor instances. Tests click checkboxes, cells and edit buttons in
 * JoyTableBody. They then check the editor's selectedRowIds and row state, and the cell events
 * sent to onFocus, onFieldChange, onBlur and onDelete. body() is the shared setup that shows every
 * visible row and answers uploads with a fixed path. The preview tests check how each editor type
 * is shown as text. For dates they check which format is used: the column's first, then the
 * editor's, then a default.
 */
package telriren.table

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.datetime.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import telriren.*
import telriren.table.Column as TableColumn
import telriren.editors.components.Component
import telriren.editors.components.Option
import telriren.editors.date.DateEditor
import telriren.editors.components.data
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.number.NumberEditor
import telriren.editors.table.*
import telriren.editors.text.TextEditor
import telriren.table.full.tabular.JoyTableBody
import telriren.table.preview.JoyTableCellPreview
import telriren.tooling.JoyTableLabel
import telriren.tools.validation.ComponentValidity
import telriren.utils.Attachment
import telriren.utils.JoyTableHeader

class TableFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val name = TableColumn("name", "Name")

    /**
     * Each row has one text cell whose editor id is the row id plus "-n". Tests use this id to
     * tell events apart by their source.
     */
    private fun row(id: String, text: String) = RowManager(Row(id), mapOf("name" to TextEditor(Component("$id-n", "Name"), text)))

    @Test
    fun bodyNumbersRowsSelectsThemAndTargetsTheSelection() {
        val table = TableEditor(Component("t", "Parts"), listOf(name), listOf(row("r1", "bolt"), row("r2", "nut"), row("r3", "gear")))
        var rows by mutableStateOf(emptyList<RowManager>())
        var readonly by mutableStateOf(false)
        val events = mutableListOf<ComponentEvent.CellEvent<*>>()
        rule.setContent {
            MaterialTheme {
                JoyTableBody(
                    rows, table, decorate = false, scrollState = rememberLazyListState(), position = null,
                    columns = listOf(name), showRowNumbers = true, onFocus = { events += it },
                    modifier = Modifier.fillMaxSize(), page = Page("p"), documentId = "d", documentIdentifier = "di",
                    fileId = "f", readonly = readonly, singleClickRowEdit = true, visibleLimitInRows = 1,
                )
            }
        }
        // With no rows passed in, the select-all checkbox is disabled. It becomes enabled once the
        // visible rows are supplied.
        rule.onNodeWithTag("checkbox-t").assertIsNotEnabled()
        rows = table.rows.state.value.visible
        rule.onNodeWithTag("checkbox-t").assertIsEnabled()
        // The numbers 1 to 3 show because showRowNumbers is true. visibleLimitInRows = 1 does not
        // stop "gear" in the third row from rendering.
        listOf("1", "2", "3", "bolt", "gear").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithTag("checkbox-r2").performClick().assertIsOn()
        assertEquals(listOf("r2"), table.selectedRowIds.value)
        // With singleClickRowEdit on, a cell click sends a focus event whose rowIds is the current
        // selection.
        rule.onNodeWithTag("cell-r2-name").performClick()
        assertEquals(listOf("r2"), events.last().rowIds)

        // Select-all ticks every row checkbox. Clicking it again clears the selection.
        rule.onNodeWithTag("checkbox-t").performClick().assertIsOn()
        rule.onNodeWithTag("checkbox-r3").assertIsOn()
        assertEquals(listOf("r1", "r2", "r3"), table.selectedRowIds.value)
        rule.onNodeWithTag("checkbox-t").performClick().assertIsOff()
        assertEquals(emptyList<String>(), table.selectedRowIds.value)

        rule.onNodeWithTag("checkbox-r1").performClick()
        rule.onNodeWithTag("checkbox-r3").performClick()
        // With r1 and r3 selected, clicking r3's cell targets both rows, while the event's source
        // is the clicked cell's own editor.
        rule.onNodeWithTag("cell-r3-name").performClick()
        assertEquals(listOf("r1", "r3"), events.last().rowIds)
        assertEquals("r3-n", events.last().source.id)

        // A row's edit button sends an event whose source is the table itself and whose rowIds
        // holds only that row, whatever is selected.
        rule.onAllNodesWithTag("edit-row")[1].performClick()
        assertSame(table, events.last().source)
        assertEquals(listOf("r2"), events.last().rowIds)

        readonly = true
        rule.onAllNodesWithTag("edit-row")[1].assertIsNotEnabled()
        rule.onNodeWithTag("cell-r2-name").performClick()
        // In read-only mode the edit button is disabled and cell clicks send nothing. The count
        // stays at three: two cell clicks and one edit.
        assertEquals(3, events.size)
    }

    /**
     * Composes every visible row with all of the table's columns. Each event is tagged with the
     * name of the callback that received it, and every upload returns files/a.png.
     */
    private fun body(table: TableEditor, events: MutableList<Pair<String, ComponentEvent.CellEvent<*>>>) = rule.setContent {
        MaterialTheme {
            JoyTableBody(
                table.rows.state.value.visible, table, decorate = false, scrollState = rememberLazyListState(), position = null,
                columns = table.state.value.columns, showRowNumbers = false, modifier = Modifier.fillMaxSize(), page = Page("p"),
                documentId = "d", documentIdentifier = "di", fileId = "f", readonly = false, singleClickRowEdit = false,
                visibleLimitInRows = 1, onUpload = { listOf("files/a.png") }, onDelete = { events += "delete" to it },
                onFieldChange = { events += "change" to it }, onBlur = { events += "blur" to it },
            )
        }
    }

    @Test
    fun typingInATextCellSetsThatRowAndLeavingItSendsBlur() {
        val table = TableEditor(Component("t", "Parts"), listOf(name), listOf(row("r1", "bolt"), row("r2", "nut")))
        val events = mutableListOf<Pair<String, ComponentEvent.CellEvent<*>>>()
        body(table, events)
        // Replacing r2's text changes only r2's cell and sends exactly one change event, scoped to
        // r2.
        rule.onNodeWithTag("comp-input-r2-n").performTextReplacement("washer")
        assertEquals("washer", table.rows.state.value.all[1].find("name").data)
        assertEquals("bolt", table.rows.state.value.all[0].find("name").data)
        assertEquals(listOf("r2"), events.single { it.first == "change" }.second.rowIds)
        // Moving focus to r1's input blurs r2's cell, so the last event is a blur whose source is
        // r2's editor.
        rule.onNodeWithTag("comp-input-r1-n").requestFocus()
        assertEquals("blur" to "r2-n", events.last().let { it.first to it.second.source.id })
    }

    @Test
    fun uploadAddsTheReturnedUrlAndRemoveSendsThatAttachment() {
        val photo = ImageEditor(Component("img", "Photo"))
        val table = TableEditor(Component("t", "Parts"), listOf(TableColumn("photo", "Photo")), listOf(RowManager(Row("r1"), mapOf("photo" to photo))))
        val events = mutableListOf<Pair<String, ComponentEvent.CellEvent<*>>>()
        body(table, events)
        // The path returned by onUpload becomes an Attachment that holds that path in both of its
        // fields.
        rule.onNodeWithText("Upload").performClick()
        rule.onNodeWithText("files/a.png").assertExists()
        assertEquals(listOf(Attachment("files/a.png", "files/a.png")), photo.state.value.data)
        rule.onNodeWithText("Remove").performScrollTo().performClick()
        assertEquals(emptyList<Attachment>(), photo.state.value.data)
        // Blur events are dropped before the order is checked: a change from the upload, then a
        // delete.
        assertEquals(listOf("change", "delete"), events.map { it.first }.filter { it != "blur" })
        // The delete event carries the removed attachment.
        assertEquals(listOf(Attachment("files/a.png", "files/a.png")), events.last().second.attachments)
    }

    @Test
    fun draggingSidewaysMovesTheColumnsByTheWholeDrag() {
        val columns = (1..12).map { TableColumn("c$it", "Col $it") }
        body(TableEditor(Component("t", "Parts"), columns, emptyList()), mutableListOf())
        fun left() = rule.onNodeWithText("Col 2").getUnclippedBoundsInRoot().left
        // The first 100px drag happens before measuring, so the later small moves all count as
        // scrolling and none of them count toward starting the drag.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(-100f, 0f)) }
        val start = left()
        rule.onRoot().performTouchInput { repeat(400) { moveBy(Offset(-0.5f, 0f)) } }
        // 400 moves of 0.5px add up to 200px, converted to dp here. The column must shift by
        // exactly that much, so no small move is lost.
        assertEquals(start - with(rule.density) { 200f.toDp() }, left())
    }

    @Test
    fun labelMarksOnlyRequiredTablesAndHeaderLinksOnceSizeIsKnown() {
        var views = 0
        var expands = 0
        var size by mutableStateOf<Int?>(null)
        rule.setContent {
            MaterialTheme {
                Column {
                    val valid = ComponentValidity.Valid
                    // Only the table marked required shows a required mark. Clicking the label's
                    // view icon calls the trailing callback once.
                    JoyTableLabel(TableEditor(Component("a", "Parts", required = true), listOf(name), emptyList()), valid, decoratorConfig = DecoratorConfig()) { views++ }
                    JoyTableLabel(TableEditor(Component("b", "Notes"), listOf(name), emptyList()), valid, decoratorConfig = DecoratorConfig()) {}
                    JoyTableHeader("Parts", isRequired = false, isValid = true, id = "h", size = size, onExpand = { expands++ }, modifier = Modifier)
                }
            }
        }
        rule.onNodeWithTag("title-a").assertTextEquals("Parts")
        rule.onNodeWithTag("required-a").assertExists()
        rule.onNodeWithTag("required-b").assertDoesNotExist()
        rule.onAllNodesWithContentDescription("table view")[0].performClick()
        assertEquals(1, views)

        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        // While size is null, the header shows an indeterminate progress indicator instead of the
        // expand link.
        rule.onNode(spinner).assertExists()
        size = 3
        rule.onNode(spinner).assertDoesNotExist()
        // Once size is known, the link reads "View > +3", and clicking it calls onExpand.
        rule.onNodeWithText("View > +3").performClick()
        assertEquals(1, expands)
    }

    @Test
    fun numberDropdownAndUnknownCellsFollowTheirRules() {
        // Expected preview texts: a large number in plain digits with no exponent; an empty number
        // as 0; a dropdown as its option's shown value; a table, which has no cell preview, as
        // "?".
        val texts = listOf(
            NumberEditor(Component("big", "N"), 1.0E7) to "10000000",
            NumberEditor(Component("none", "N")) to "0",
            DropdownEditor(Component("pick", "D"), Option("1", "High")) to "High",
            TableEditor(Component("other", "T"), emptyList(), emptyList()) to "?",
        )
        // A dropdown option with no shown value renders no text at all.
        val dash = DropdownEditor(Component("dash", "D"), Option("2", null))
        rule.setContent {
            MaterialTheme {
                Column {
                    (texts.map { it.first } + dash).forEach { JoyTableCellPreview(it, "c", null, Modifier.testTag(it.id)) }
                }
            }
        }
        texts.forEach { (editor, text) -> rule.onNodeWithTag(editor.id).assertTextEquals(text) }
        rule.onNodeWithTag("dash").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
    }

    @Test
    fun dateCellFormatFallsBackFromColumnToEditorToDefault() {
        val zone = TimeZone.of("Asia/Tokyo")
        // The time is built in UTC and shown in Tokyo time, so 09:30 UTC is displayed as 06:30PM
        // on the same day in the default format.
        val millis = LocalDateTime(2026, 12, 15, 9, 30).toInstant(TimeZone.UTC).toEpochMilliseconds()
        // The position gives column "due" its own format, which takes priority over the editor's
        // format.
        val position = FieldPosition("p", columns = listOf(FieldPosition.ColumnPosition("due", "DD.MM.YYYY")))
        // Each triple holds an editor, a column id and the expected text. The due column uses the
        // position's format; another column falls back to the editor's own format; with neither, a
        // default of month/day/year plus 12-hour time is used.
        val cells = listOf(
            Triple(DateEditor(Component("column", "D"), millis, zone, "YYYY"), "due", "15.12.2026"),
            Triple(DateEditor(Component("editor", "D"), millis, zone, "YYYY-MM-DD"), "other", "2026-12-15"),
            Triple(DateEditor(Component("default", "D"), millis, zone), "other", "12/15/2026 06:30PM"),
        )
        // An empty date renders no text, even in a column that has its own format.
        val empty = DateEditor(Component("empty", "D"), null, zone, "YYYY")
        rule.setContent {
            MaterialTheme {
                Column {
                    cells.forEach { (editor, column) -> JoyTableCellPreview(editor, column, position, Modifier.testTag(editor.id)) }
                    JoyTableCellPreview(empty, "due", position, Modifier.testTag("empty"))
                }
            }
        }
        cells.forEach { (editor, _, text) -> rule.onNodeWithTag(editor.id).assertTextEquals(text) }
        rule.onNodeWithTag("empty").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
    }
}
