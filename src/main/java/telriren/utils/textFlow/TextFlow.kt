package telriren.utils.textFlow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** A title that wraps, with a required mark (in the error colour while invalid) and content after it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TextFlow(
    text: String,
    isRequired: Boolean,
    isValid: Boolean,
    id: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
        Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("title-$id").align(Alignment.CenterVertically))
        if (isRequired) Text(
            "*",
            color = if (isValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("required-$id").align(Alignment.CenterVertically),
        )
        content()
    }
}
