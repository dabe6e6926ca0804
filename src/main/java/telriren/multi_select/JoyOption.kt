/*
 * Draws one full-width selectable row whose background color and corner rounding animate when
 * `selected` changes. A leading marker is chosen by the three-state `square`: a checkbox for true,
 * a radio button for false, and a check icon for null. Both animations come from one shared
 * transition, and the row applies them through its clip shape and background. Only the row handles
 * clicks; each marker gets a null callback, so a tap anywhere in the row reaches `onClick`.
 */
package telriren.multi_select

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telriren.internal.components.JoyCheckbox

@Composable
fun JoyOption(
    label: String,
    selected: Boolean,
    square: Boolean?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    ellipsis: Boolean = true,
    textStyle: TextStyle = TextStyle.Default,
    backGroundColor: Color,
) {
    // Both animated values come from this single transition, so they start together on every
    // toggle of `selected`.
    val transition = updateTransition(selected)
    // Corners go from 4.dp when unselected to 24.dp when selected over 80 ms, so the shape settles
    // well before the 250 ms color change.
    val cornerRadius by transition.animateDp(label = "DpAnimation",
        transitionSpec = { tween(80) }) { targetSelected ->
        if (targetSelected) {
            24.dp
        } else {
            4.dp
        }
    }
    // A selected row fills with the theme's primaryContainer, and an unselected row fills with the
    // caller's `backGroundColor`.
    val selectedColor = MaterialTheme.colorScheme.primaryContainer
    val backgroundColor by transition.animateColor(label = "ColorAnimation",
        transitionSpec = { tween(250) }) { targetSelected ->
        if (targetSelected) selectedColor else backGroundColor
    }

    // The modifier order matters: the clip comes before the background so the fill takes the
    // rounded shape, and the padding comes after clickable so the padded area is still tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                clip = true
                shape = RoundedCornerShape(cornerRadius)
            }
            .background(backgroundColor)
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // For example, an unselected "Tea" row gives descriptions such as "unselected Tea
        // checkbox" and "unselected Tea value". The prefix is rebuilt only when `selected`
        // changes.
        val prefix = remember(selected) { (if (selected) "" else "un") + "selected" }

        if (square == true) {
            // A null `onCheckedChange` leaves the checkbox without its own click handling, so the
            // row's clickable receives the tap.
            JoyCheckbox(
                checked = selected,
                onCheckedChange = null,
                modifier = Modifier.semantics {
                    contentDescription = "$prefix $label checkbox"
                },
                enabled = enabled,
            )
        } else if (square == false) {
            RadioButton(
                selected = selected,
                onClick = null,
                modifier = Modifier.semantics {
                    contentDescription = "$prefix $label radio"
                },
                enabled = enabled
            )

        } else {
            // The check icon keeps its space but is only visible when selected
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "selected",
                modifier = Modifier.graphicsLayer { this.alpha = if (selected) 1f else 0f }
            )
        }
        // Puts a 7.dp gap between the marker and the label.
        Spacer(modifier = Modifier.width(7.dp))
        // With `ellipsis` true, the label is cut to one line ending in an ellipsis. With it false,
        // lines are unlimited and any overflow is clipped.
        Text(
            modifier = Modifier.semantics { contentDescription = "$prefix $label value" },
            text = label,
            style = textStyle,
            overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
            maxLines = if (ellipsis) 1 else Int.MAX_VALUE,
        )
    }
}
