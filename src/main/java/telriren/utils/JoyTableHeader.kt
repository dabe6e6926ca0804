/*
 * Renders a table's title through TextFlow, with its required and validity flags, and fills
 * TextFlow's trailing slot according to size. While size is null, a small progress spinner takes
 * the place of the count. Once the size is known, a row shows a clickable "View > +N" text that
 * calls onExpand, followed by the tip when one is given.
 */
package telriren.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import telriren.tooling.JoyTip
import telriren.tooltip.ToolTip
import telriren.utils.textFlow.TextFlow

@Composable
internal fun JoyTableHeader(
    title: String,
    isRequired: Boolean,
    isValid: Boolean,
    tip: ToolTip? = null,
    id: String,
    size: Int?,
    onExpand: () -> Unit,
    modifier: Modifier
) {
    TextFlow(
        text = title, isRequired = isRequired, isValid = isValid, id = id, modifier = modifier
    ) {
        // Null size means the count is not known yet; zero is not hidden but shown as "View > +0".
        if(size == null){
            CircularProgressIndicator(Modifier.size(18.dp))
        }else{


            Row(modifier = Modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {

                // The ambient style is merged with a style that carries only its own line height,
                // so the link text keeps the surrounding typography.
                val currentStyle = LocalTextStyle.current
                Text(
                    text = "View > +$size",
                    modifier = Modifier.clickable { onExpand() },
                    style = currentStyle.merge(
                        TextStyle(lineHeight = LocalTextStyle.current.lineHeight)
                    ),
                )

                tip?.apply {
                    JoyTip(tip = this, id = id)
                }
            }
        }
    }
}
