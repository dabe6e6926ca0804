package telriren.table.full.lazyrow

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import telriren.table.full.EntryLine
import telriren.table.full.JoyTableEntryScope
import kotlin.math.roundToInt

/** A row line of [expandedHeight] built by [menuContent], sharing the sideways offset [state]. */
@Composable
fun LazyRowEntry(
    state: Animatable<Float, AnimationVector1D>,
    keys: Array<*>,
    expandedHeight: Dp,
    menuContent: JoyTableEntryScope.() -> Unit,
) {
    // The line is rebuilt only when menuContent or one of [keys] changes.
    val line = remember(menuContent, *keys) { JoyTableEntryScope().apply(menuContent) }
    EntryLine(line, { state.value }, expandedHeight)
}

/** A row drawn by [content] and moved sideways by the x of [offset]; drawn anew when one of [keys] changes. */
@Composable
fun LazyRowEntry(offset: Animatable<Offset, AnimationVector2D>, keys: Array<*>, content: @Composable () -> Unit) {
    // The offset is read in placement and negated, so a larger x moves the row left. The keys are
    // compared as a list, and any change throws away the content's state.
    Box(Modifier.offset { IntOffset(-offset.value.x.roundToInt(), 0) }) { key(keys.toList()) { content() } }
}

/** Selects a row, or with the header's id every row; read-only tables can't change it. */
@Composable
fun TableCheckbox(id: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit, readonly: Boolean) {
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled && !readonly,
        modifier = Modifier.testTag("checkbox-$id"),
    )
}
