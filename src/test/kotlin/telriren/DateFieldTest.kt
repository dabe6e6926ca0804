package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.date.JoyDateComponent
import telriren.editors.components.Component
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin
import telriren.utils.format
import telriren.utils.instantFrom
import telriren.utils.replaceHolders
import telriren.utils.requiresDate
import telriren.utils.requiresTime

class DateFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val newYork = TimeZone.of("America/New_York")
    private val signals = mutableListOf<Signal<Long>>()

    @Composable
    private fun Field(editor: DateEditor, mode: Mode = Mode.fill) = MaterialTheme {
        JoyDateComponent(editor, position = null, origin = Origin.Form, mode = mode, onSignal = { signals += it }, decoratorConfig = DecoratorConfig())
    }

    private fun pickDay15(id: String) {
        rule.onNodeWithTag("comp-input-$id").performClick()
        rule.onNode(hasText(" 15, ", substring = true)).performClick()
        rule.onNodeWithTag("comp-submit-$id").performClick()
        rule.waitForIdle()
    }

    @Test
    fun pickingADateSetsMidnightInTheFieldsZoneAndClearEmptiesIt() {
        val editor = DateEditor(Component("due", "Due"), timeZone = newYork, format = "MM/DD/YYYY")
        rule.setContent { Field(editor) }
        rule.onNodeWithTag("comp-output-due").assertTextContains("-Select date-")

        pickDay15("due")
        val picked = instantFrom(editor.state.value.data!!).toLocalDateTime(newYork)
        assertEquals(15, picked.dayOfMonth)
        assertEquals(0, picked.hour)
        assertEquals(Signal.Focus, signals.first())
        assertEquals(Signal.Change(editor.state.value.data), signals.last())
        rule.onNodeWithTag("comp-output-due").assertTextContains(format("MM/dd/yyyy", editor.state.value.data!!, newYork))

        rule.onNodeWithTag("delete-due").performClick()
        assertEquals(null, editor.state.value.data)
        assertEquals(Signal.Change<Long>(null), signals.last())
    }

    @Test
    fun aDateTimeFieldAsksTheTimeAfterTheDateAndKeepsIt() {
        val before = LocalDateTime(2026, 3, 10, 9, 30).toInstant(newYork).toEpochMilliseconds()
        val editor = DateEditor(Component("at", "At"), before, newYork, "MM/DD/YYYY hh:mma")
        rule.setContent { Field(editor) }
        rule.onNodeWithTag("comp-output-at").assertTextContains("03/10/2026 09:30AM")

        rule.onNodeWithTag("delete-at").performClick()
        editor.value(before)
        rule.onNodeWithTag("comp-output-at").performClick()
        // March 8 is the day New York's clocks move forward.
        rule.onNode(hasText(" 8, ", substring = true)).performClick()
        rule.onNodeWithTag("comp-submit-at").performClick()
        rule.onNodeWithTag("comp-input-time-at").assertExists()
        rule.onNodeWithTag("comp-submit-at").performClick()
        rule.waitForIdle()
        assertEquals(LocalDateTime(2026, 3, 8, 9, 30), instantFrom(editor.state.value.data!!).toLocalDateTime(newYork))
    }

    @Test
    fun aDayWhoseClocksChangeStillStartsAtItsMidnight() {
        val auckland = TimeZone.of("Pacific/Auckland")
        val september = LocalDateTime(2026, 9, 1, 12, 0).toInstant(auckland).toEpochMilliseconds()
        val editor = DateEditor(Component("nz", "NZ"), september, auckland, "MM/DD/YYYY")
        rule.setContent { Field(editor) }
        rule.onNodeWithTag("comp-output-nz").performClick()
        rule.onNode(hasText(" 27, ", substring = true)).performClick()
        rule.onNodeWithTag("comp-submit-nz").performClick()
        rule.waitForIdle()
        assertEquals(LocalDateTime(2026, 9, 27, 0, 0), instantFrom(editor.state.value.data!!).toLocalDateTime(auckland))
    }

    @Test
    fun aTimeOnlyPatternOpensOnTheTimePicker() {
        val editor = DateEditor(Component("t", "T"), timeZone = newYork, format = "hh:mma")
        rule.setContent { Field(editor) }
        rule.onNodeWithTag("comp-input-t").performClick()
        rule.onNodeWithTag("comp-input-time-t").assertExists()
        rule.onNodeWithTag("comp-input-date-t").assertDoesNotExist()
    }

    @Test
    fun aReadOnlyFieldShowsNoButtonAndAHiddenOneNothing() {
        val editor = DateEditor(Component("ro", "Read only"))
        rule.setContent { Field(editor, Mode.readonly) }
        rule.onNodeWithTag("comp-output-ro").performClick()
        rule.onNodeWithTag("comp-input-ro").assertDoesNotExist()
        rule.onNodeWithTag("dialog-ro").assertDoesNotExist()

        editor.state.value = editor.state.value.copy(visibility = telriren.tools.visibility.Visibility.Hidden)
        rule.onNodeWithTag("comp-output-ro").assertDoesNotExist()
    }

    @Test
    fun patternsFormatTheWallTimeOfTheirZone() {
        val millis = LocalDateTime(2026, 1, 31, 21, 5).toInstant(TimeZone.UTC).toEpochMilliseconds()
        assertEquals("01/31/2026", format(replaceHolders("MM/DD/YYYY"), millis, TimeZone.UTC))
        assertEquals("09:05PM", format(replaceHolders("hh:mma"), millis, TimeZone.UTC))
        assertEquals("01/31/2026 04:05PM", format(replaceHolders("MM/DD/YYYY hh:mma"), millis, newYork))
        assertTrue(requiresDate(replaceHolders("MM/DD/YYYY")) && !requiresTime(replaceHolders("MM/DD/YYYY")))
        assertFalse(requiresDate(replaceHolders("hh:mma")))
        assertTrue(requiresDate(replaceHolders("MM/DD/YYYY hh:mma")) && requiresTime(replaceHolders("MM/DD/YYYY hh:mma")))
    }
}
