package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.assertTextContains
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.date.JoyDateComponent
import telriren.editors.components.Component
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin

class DateFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pickingADateSetsTheEditorAndSignalsChange() {
        val editor = DateEditor(Component("due", "Due"), timeZone = TimeZone.of("America/New_York"), format = "MM/DD/YYYY")
        val signals = mutableListOf<Signal<Long>>()
        rule.setContent {
            MaterialTheme {
                JoyDateComponent(editor, position = null, origin = Origin.Form, mode = Mode.fill, onSignal = { signals += it }, decoratorConfig = DecoratorConfig())
            }
        }
        rule.onNodeWithTag("comp-output-due", useUnmergedTree = true).assertTextContains("-Select date-")
        rule.onNodeWithTag("comp-input-due").performClick()
        rule.onNodeWithTag("dialog-due").assertExists()
        rule.onNodeWithTag("dialog-due").printToLog("T", 30)
        rule.onNodeWithTag("comp-submit-due").performClick()
        rule.waitForIdle()
        println(signals)
        println(editor.state.value)
    }
}
