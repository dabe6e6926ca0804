/*
 * Checks a required date field's mark and error text as rendered by JoyDateComponent, and how
 * FocusManager filters repeated focus and blur signals. The first test changes the editor directly
 * and watches the composed UI follow its state. The second test calls FocusManager with no UI.
 */
package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.date.JoyDateComponent
import telriren.editors.components.Component
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin
import telriren.tools.validation.ComponentValidity

class ModelTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aRequiredFieldShowsItsMarkAndMessageUntilItHasAValue() {
        val editor = DateEditor(Component("due", "Due", required = true))
        rule.setContent {
            MaterialTheme {
                JoyDateComponent(editor, position = null, origin = Origin.Form, mode = Mode.fill, onSignal = {}, decoratorConfig = DecoratorConfig())
            }
        }
        rule.onNodeWithTag("required-due").assertExists()
        rule.onNodeWithTag("error-due").assertTextEquals("Due is required")

        // Any non-null value clears the required error. Validity becomes Valid, but the required
        // mark stays, because the mark follows the component's required setting and not its value.
        editor.value(1_700_000_000_000)
        assertEquals(ComponentValidity.Valid, editor.state.value.validity)
        rule.onNodeWithTag("error-due").assertDoesNotExist()
        rule.onNodeWithTag("required-due").assertExists()
    }

    @Test
    fun focusChangesSendOneFocusAndOneBlurAndNoneWhenReadOnly() {
        val signals = mutableListOf<Signal<String>>()
        val blurs = mutableListOf<Unit>()
        val focus = FocusManager<String>({ signals += it }, readonly = false) { blurs += Unit }
        focus.focus()
        focus.focus()
        focus.blur()
        focus.blur()
        // Two focus() calls and two blur() calls produce only one Focus and one Blur. The Blur
        // carries null here, and the blur callback runs once.
        assertEquals(listOf(Signal.Focus, Signal.Blur<String>(null)), signals)
        assertEquals(1, blurs.size)

        val readonly = FocusManager<String>({ signals += it }, readonly = true) {}
        readonly.focus()
        readonly.blur()
        // The read-only manager adds nothing, so the list still holds only the two signals from
        // the first manager.
        assertEquals(2, signals.size)
    }
}
