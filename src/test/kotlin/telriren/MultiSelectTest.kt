/*
 * Exercises the multi-select editor in two places: as a field inside the generic Components list,
 * where clicks change the selection, and as a compact table preview cell. The preview cell shows
 * the first selected value plus a count of the rest. Each test drives the UI, then reads the
 * result back from editor.state, which the composables render from.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.Component
import telriren.editors.components.Option
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.table.Origin
import telriren.multi_select.MultiSelectTablePreviewCell

class MultiSelectTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The order matters, because the preview cell shows the first selected option by its position
     * in this list.
     */
    private val options = listOf(Option("r", "Red"), Option("g", "Green"), Option("b", "Blue"))

    @Test
    fun clickingAnOptionSelectsIt() {
        val colors = MultiSelectEditor(Component("colors", "Colors"), options)
        val locked = MultiSelectEditor(Component("locked", "Locked", disabled = true), listOf(Option("y", "Yes")))
        val changes = mutableListOf<ComponentEvent<*>>()
        rule.setContent {
            MaterialTheme {
                // Components takes many positional arguments. Only the editor list, the fill mode
                // and the change callback matter here; the others are neutral values.
                Components(
                    listOf(colors, locked), Mode.fill, Page("p"), 0, "", "", "", "", false, Origin.Form,
                    Arrangement.spacedBy(8.dp), false, false, false, false, License(null), Modifier,
                    PaddingValues(0.dp), null, null, null, null, null, { changes += it }, null, null, DecoratorConfig(),
                )
            }
        }
        rule.onNodeWithText("Green").performClick()
        // The locked editor is disabled, so clicking its option leaves its data empty and adds no
        // event. That is why exactly one change is expected.
        rule.onNodeWithText("Yes").performClick()

        assertEquals(listOf(options[1]), colors.state.value.data)
        assertEquals(emptyList<Option>(), locked.state.value.data)
        assertEquals(1, changes.size)
        // The checkbox descriptions combine selection state with the option label, so these
        // lookups check both the toggled option and an untouched one.
        rule.onNodeWithContentDescription("selected Green checkbox", useUnmergedTree = true).assertExists()
        rule.onNodeWithContentDescription("unselected Red checkbox", useUnmergedTree = true).assertExists()
    }

    @Test
    fun previewCellShowsTheFirstValueAndTheCountOfTheRest() {
        val editor = MultiSelectEditor(Component("colors", "Colors"), options, initial = options)
        rule.setContent { MaterialTheme { MultiSelectTablePreviewCell(editor, Modifier.width(96.dp).testTag("cell")) } }
        rule.onNodeWithText("Red").assertIsDisplayed()
        // With all three options selected, only the first label appears and the other two are
        // summed up as "+2".
        rule.onNodeWithText("+2").assertIsDisplayed()
        rule.onAllNodesWithText("Green").assertCountEquals(0)

        // Prepending a long label checks the layout: the "+3" count must sit right of the label
        // and stay inside the 96dp cell. The label has to give way rather than push the count out.
        editor.value(listOf(Option("gy", "Light goldenrod yellow")) + options)
        val cell = rule.onNodeWithTag("cell").getUnclippedBoundsInRoot()
        val count = rule.onNodeWithText("+3").getUnclippedBoundsInRoot()
        assertTrue(count.right <= cell.right && count.left >= rule.onNodeWithText("Light goldenrod yellow").getUnclippedBoundsInRoot().right)

        editor.value(emptyList())
        // An empty selection renders no text nodes at all, not even a count.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).assertCountEquals(0)
    }
}
