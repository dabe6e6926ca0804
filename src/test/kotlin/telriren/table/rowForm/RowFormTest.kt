/*
 * Compose UI tests that render RowForm over a RowManager for row "r1" holding text, date, number,
 * dropdown and barcode editors. Each test calls show once, acts on tagged nodes, then reads the
 * editors' state to check what the form wrote. The editors are fields, so every test instance
 * starts with fresh ones.
 */
package telriren.table.rowForm

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.components.Component
import telriren.editors.components.Option
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.editors.table.Row
import telriren.editors.table.RowManager
import telriren.editors.text.TextEditor
import telriren.editors.utils.Submission

class RowFormTest {
    @get:Rule
    val rule = createComposeRule()

    private val due = DateEditor(Component("due", "Due"), timeZone = TimeZone.UTC)
    private val hours = NumberEditor(Component("hours", "Hours"))
    private val kind = DropdownEditor(Component("kind", "Kind"), null, listOf(Option("m", "Metal"), Option("w", "Wood")))
    private val code = BarcodeEditor(Component("code", "Code"))
    /**
     * The manager holds the same editor instances the assertions read, so the form's edits show up
     * directly in due, hours, kind and code.
     */
    private val row = RowManager(
        Row("r1"),
        mapOf("name" to TextEditor(Component("name", "Name"), "Bolt"), "due" to due, "hours" to hours, "kind" to kind, "code" to code),
    )

    /**
     * Submission is a lambda called inside setContent, so a snapshot state it reads, as in the
     * bulk test, recomposes the form when that state changes.
     */
    private fun show(origin: Origin, submission: () -> Submission, onFieldChange: (ComponentEvent<*>) -> Unit = {}) =
        rule.setContent {
            MaterialTheme {
                RowForm(
                    title = "Parts", manager = row, mode = Mode.fill, documentId = "doc", documentIdentifier = "doc",
                    fileId = "file", fieldPositionId = "pos", page = Page("p1"), submission = submission(),
                    origin = origin, lastIndex = 2, license = License(null), readonly = false, focus = false,
                    onCapture = { "SN-42" }, onFieldChange = onFieldChange, currentIndex = 1, preview = 0, showUnsupportedColumns = false,
                    modifier = Modifier, onClose = {}, onSubmit = {}, onPrev = {}, onNext = {}, onAdd = {},
                    decoratorConfig = DecoratorConfig(),
                )
            }
        }

    @Test
    fun pickingADateInTheFormSetsTheRowCellAndReportsIt() {
        val events = mutableListOf<ComponentEvent<*>>()
        // Every field change the form reports lands in events, so the test can check which editor
        // it came from.
        show(Origin.Row, { Submission.Pending }) { events += it }
        // With currentIndex 1 and lastIndex 2 the label is expected to read "2 of 3", a one-based
        // position out of lastIndex + 1 rows.
        rule.onNodeWithTag("Parts-position").assertTextEquals("2 of 3")

        rule.onNodeWithTag("comp-input-due").performClick()
        // A substring match on " 15" selects the day-15 entry, which the dayOfMonth check then
        // confirms.
        rule.onNode(hasText(" 15", substring = true)).performClick()
        rule.onNodeWithTag("comp-submit-due").performClick() // date, then time
        rule.onNodeWithTag("comp-submit-due").performClick()
        rule.waitForIdle()

        // The stored value is epoch milliseconds, and reading it in UTC, the editor's own zone,
        // keeps the day from shifting.
        val picked = Instant.fromEpochMilliseconds(due.state.value.data!!).toLocalDateTime(TimeZone.UTC)
        assertEquals(15, picked.dayOfMonth)
        // After distinct, the list holds only due, so no other editor reported a change.
        assertEquals(listOf(due), events.map { it.source }.distinct())
    }

    @Test
    fun typingANumberAndPickingAnOptionSetTheRowsEditors() {
        show(Origin.Row, { Submission.Pending })
        val input = rule.onNodeWithTag("comp-input-hours")
        input.performTextInput("2.5")
        input.performTextInput("x") // not a number: the value stays
        assertEquals(2.5, hours.state.value.data)
        input.performTextClearance()
        // Clearing the field stores null, not zero.
        assertNull(hours.state.value.data)
        rule.onNodeWithTag("comp-input-kind").performClick()
        rule.onNodeWithText("Wood").performClick()
        assertEquals(Option("w", "Wood"), kind.state.value.data)
    }

    @Test
    fun scanPutsTheCapturedStringInTheValue() {
        show(Origin.Row, { Submission.Pending })
        // Pressing Scan calls onCapture, which returns "SN-42" here, so both the visible text and
        // the editor's data should equal it.
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithTag("comp-input-code").assertTextEquals("SN-42")
        assertEquals("SN-42", code.state.value.data)
    }

    @Test
    fun bulkSubmitReportsEachSubmissionState() {
        val submission = mutableStateOf<Submission>(Submission.Pending)
        // Bulk origin hides the row position but still shows the editors.
        show(Origin.Bulk, { submission.value })
        val submit = rule.onNodeWithTag("Parts-capture-submit")
        submit.assertTextEquals("Submit")
        rule.onNodeWithTag("Parts-position").assertDoesNotExist()
        rule.onNodeWithTag("comp-input-due").assertExists()

        submission.value = Submission.Submitting(3)
        // The count from Submitting(3) prefixes the label, and the button is disabled while
        // submitting.
        submit.assertTextEquals("3 Updating...").assertIsNotEnabled()
        rule.onNodeWithTag("Parts-capture-cancel").assertDoesNotExist()
        rule.onNodeWithTag("comp-input-due").assertDoesNotExist() // read-only while submitting

        // Once submitted, the label changes and the cancel button comes back.
        submission.value = Submission.Submitted
        submit.assertTextEquals("Submitted")
        rule.onNodeWithTag("Parts-capture-cancel").assertExists()
    }
}
