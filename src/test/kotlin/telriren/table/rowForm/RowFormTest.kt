package telriren.table.rowForm

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.Component
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin
import telriren.editors.table.Row
import telriren.editors.table.RowManager
import telriren.editors.text.TextEditor
import telriren.editors.utils.Submission

class RowFormTest {
    @get:Rule
    val rule = createComposeRule()

    private val due = DateEditor(Component("due", "Due"), timeZone = TimeZone.UTC)
    private val row = RowManager(
        Row("r1"),
        mapOf("name" to TextEditor(Component("name", "Name"), "Bolt"), "due" to due),
    )

    private fun show(origin: Origin, submission: () -> Submission, onFieldChange: (ComponentEvent<*>) -> Unit = {}) =
        rule.setContent {
            MaterialTheme {
                RowForm(
                    title = "Parts", manager = row, mode = Mode.fill, documentId = "doc", documentIdentifier = "doc",
                    fileId = "file", fieldPositionId = "pos", page = Page("p1"), submission = submission(),
                    origin = origin, lastIndex = 2, license = License(null), readonly = false, focus = false,
                    onFieldChange = onFieldChange, currentIndex = 1, preview = 0, showUnsupportedColumns = false,
                    modifier = Modifier, onClose = {}, onSubmit = {}, onPrev = {}, onNext = {}, onAdd = {},
                    decoratorConfig = DecoratorConfig(),
                )
            }
        }

    @Test
    fun pickingADateInTheFormSetsTheRowCellAndReportsIt() {
        val events = mutableListOf<ComponentEvent<*>>()
        show(Origin.Row, { Submission.Pending }) { events += it }
        rule.onNodeWithTag("Parts-position").assertTextEquals("2 of 3")

        rule.onNodeWithTag("comp-input-due").performClick()
        rule.onNode(hasText(" 15", substring = true)).performClick()
        rule.onNodeWithTag("comp-submit-due").performClick() // date, then time
        rule.onNodeWithTag("comp-submit-due").performClick()
        rule.waitForIdle()

        val picked = Instant.fromEpochMilliseconds(due.state.value.data!!).toLocalDateTime(TimeZone.UTC)
        assertEquals(15, picked.dayOfMonth)
        assertEquals(listOf(due), events.map { it.source }.distinct())
    }

    @Test
    fun bulkSubmitReportsEachSubmissionState() {
        val submission = mutableStateOf<Submission>(Submission.Pending)
        show(Origin.Bulk, { submission.value })
        val submit = rule.onNodeWithTag("Parts-capture-submit")
        submit.assertTextEquals("Submit")
        rule.onNodeWithTag("Parts-position").assertDoesNotExist()
        rule.onNodeWithTag("comp-input-due").assertExists()

        submission.value = Submission.Submitting(3)
        submit.assertTextEquals("3 Updating...").assertIsNotEnabled()
        rule.onNodeWithTag("Parts-capture-cancel").assertDoesNotExist()
        rule.onNodeWithTag("comp-input-due").assertDoesNotExist() // read-only while submitting

        submission.value = Submission.Submitted
        submit.assertTextEquals("Submitted")
        rule.onNodeWithTag("Parts-capture-cancel").assertExists()
    }
}
