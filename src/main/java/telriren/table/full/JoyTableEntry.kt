package telriren.table.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The width of one table cell. */
val cellWidth = 160.dp

/** One slot of a table line: a pinned control, or a cell that scrolls sideways. */
class EntrySlot(val key: Any, val width: Dp, val content: @Composable () -> Unit)

/** Collects a table line: the controls pinned at its start, then its cells. */
class JoyTableEntryScope {
    /**
     * Controls stay pinned at the line's start. Cells scroll sideways.
     */
    val controls = mutableListOf<EntrySlot>()
    val cells = mutableListOf<EntrySlot>()

    fun control(key: String, width: Dp, content: @Composable () -> Unit) {
        controls += EntrySlot(key, width, content)
    }

    fun <T> items(items: List<T>, key: (T) -> Any, content: @Composable (T) -> Unit) {
        // Each cell is cellWidth wide and keyed by key(item), so cell state follows its item when
        // items reorder.
        items.forEach { item -> cells += EntrySlot(key(item), cellWidth) { content(item) } }
    }
}

/**
 * Draws a line built by [scope]: its controls stay put, its cells move left by [scrollX], held
 * between the first cell and the last.
 */
@Composable
fun EntryLine(scope: JoyTableEntryScope, scrollX: () -> Float, height: Dp, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().height(height), verticalAlignment = Alignment.CenterVertically) {
        scope.controls.forEach { slot ->
            key(slot.key) { Box(Modifier.width(slot.width), contentAlignment = Alignment.Center) { slot.content() } }
        }
        Layout(
            content = {
                scope.cells.forEach { slot ->
                    key(slot.key) {
                        // Padding is inside the width, so content gets 144 of the 160 dp.
                        Box(Modifier.width(slot.width).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
                            slot.content()
                        }
                    }
                }
            },
            modifier = Modifier.weight(1f).clipToBounds(),
        ) { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints(maxHeight = constraints.maxHeight)) }
            val total = placeables.sumOf { it.width }
            // Clamps the scroll to the overflow. Five 160 px cells in a 300 px area allow 0..500.
            // A line that fits never shifts.
            val shift = scrollX().roundToInt().coerceIn(0, (total - constraints.maxWidth).coerceAtLeast(0))
            layout(constraints.maxWidth, constraints.maxHeight) {
                // A negative start pushes the first cells out past the clipped left edge.
                var x = -shift
                placeables.forEach {
                    // Centers each cell vertically in the line.
                    it.placeRelative(x, (constraints.maxHeight - it.height) / 2)
                    x += it.width
                }
            }
        }
    }
}

/**
 * A table line that shares the sideways offset [state] with the other lines. It is built anew when
 * its content or one of [keys] changes; [menuContent], when given, is a second line under it.
 */
@Composable
fun JoyTableEntry(
    state: Animatable<Float, AnimationVector1D>,
    keys: Array<*>,
    menuContent: (JoyTableEntryScope.() -> Unit)? = null,
    content: JoyTableEntryScope.() -> Unit,
) {
    // The lambdas are keys too, so a new lambda instance rebuilds the line.
    val lines = remember(content, menuContent, *keys) {
        listOfNotNull(content, menuContent).map { JoyTableEntryScope().apply(it) }
    }
    Column(Modifier.background(MaterialTheme.colorScheme.surface)) {
        // state.value is read inside layout, so scrolling only lays the line out again instead of
        // composing it.
        lines.forEach { EntryLine(it, { state.value }, 56.dp) }
    }
}
