/*
 * Renders a CollectionEditor over a two-level table tree, in which an orders row holds a parts
 * table, and checks how nested rows and unknown columns appear. show() builds the item content
 * from editor.entries and composes one item per entry in a LazyColumn, so expanding a row adds
 * entries and grows the list. Selection is read back from editor.selection. showUnsupported is
 * Compose state, so flipping it recomposes the same content.
 */
package telriren.collection

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cinematic.watchAsState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.DecoratorConfig
import telriren.Page
import telriren.collection.full.JoyCollectionBodyItemContent
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.components.Component
import telriren.editors.table.Row
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.editors.text.TextEditor
import telriren.table.Column
import telriren.tooling.watchAsScopedState
import telriren.unknown.UnknownColumn

class CollectionRowsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Builds a row with a single text cell keyed by columnId, whose text is the row id followed by
     * " text". children attaches nested tables under the row.
     */
    private fun row(id: String, columnId: String, children: List<TableEditor> = emptyList()) =
        RowManager(Row(id), mapOf(columnId to TextEditor(Component(columnId, columnId), "$id text")), children)

    private val parts = TableEditor(
        Component("parts", "Parts"),
        listOf(Column("part", "Part")),
        listOf(row("p1", "part"), row("p2", "part")),
    )
    /**
     * The root table has an UnknownColumn next to a normal one; the second test uses it to check
     * that unsupported columns are hidden.
     */
    private val root = TableEditor(
        Component("orders", "Orders"),
        listOf(Column("order", "Order"), UnknownColumn("odd", "Odd")),
        listOf(row("r1", "order", listOf(parts))),
    )
    private val editor = CollectionEditor(Component("coll", "Collection"), root)
    private val showUnsupported = mutableStateOf(false)

    private fun show() = rule.setContent {
        MaterialTheme {
            val entries = editor.entries.watchAsState()
            // JoyCollectionBodyItemContent returns a per-index item function instead of composing
            // anything itself. That function is called for each entry inside the LazyColumn below.
            val content = JoyCollectionBodyItemContent(
                entries, remember { Animatable(0f) }, false, editor.selection.watchAsScopedState(), editor,
                false, false, DecoratorConfig(), Color.LightGray, {}, Page("p1"), "doc", "doc", "file", "pos",
                { null }, {}, { null }, {}, {}, null, showUnsupported.value,
            )
            LazyColumn { items(entries.size) { index -> content(this, index) } }
        }
    }

    @Test
    fun nestedRowsShowWhenExpandedAndSelectIntoTheEditor() {
        show()
        rule.onNodeWithTag("table-title-orders").assertExists()
        rule.onNodeWithTag("cell-r1-order").assertExists()
        // Nested tables start collapsed, so neither the parts title nor its cells exist until the
        // parent row is expanded.
        rule.onNodeWithTag("table-title-orders/r1/parts").assertDoesNotExist()
        rule.onNodeWithTag("cell-p1-part").assertDoesNotExist()
        rule.onNodeWithTag("cell-p2-part").assertDoesNotExist()

        // Tags for nested elements are paths from the root table through row and table ids, such
        // as orders/r1/parts/p2.
        rule.onNodeWithTag("expand-orders/r1").performClick()
        rule.onNodeWithTag("table-title-orders/r1/parts").assertExists()
        rule.onNodeWithTag("cell-p1-part").assertExists()
        rule.onNodeWithTag("cell-p2-part").assertExists()

        rule.onNodeWithTag("checkbox-orders/r1/parts/p2").performClick()
        // The test waits for idle so that pending recomposition and effects have run before the
        // selection is read.
        rule.waitForIdle()
        // A selection entry records the full path, the id of the table that owns the row, and the
        // row id.
        assertEquals(listOf(CollectionSelection("orders/r1/parts/p2", "parts", "p2")), editor.selection.value)
    }

    @Test
    fun unknownColumnsShowOnlyWhenUnsupportedColumnsAreShown() {
        show()
        rule.onNodeWithText("Order").assertExists()
        // By default the unknown column's header and its cells are both left out.
        rule.onNodeWithText("Odd").assertDoesNotExist()
        rule.onNodeWithTag("cell-r1-odd").assertDoesNotExist()

        // Flipping the state shows the unknown column without calling show() again.
        showUnsupported.value = true
        rule.onNodeWithText("Odd").assertExists()
        rule.onNodeWithTag("cell-r1-odd").assertExists()
    }
}
