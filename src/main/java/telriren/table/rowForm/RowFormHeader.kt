package telriren.table.rowForm

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.editors.table.Origin
import telriren.editors.utils.Submission

/**
 * The row form's header: the title, the row's position, and buttons to the previous and next row,
 * to add a row (not for a bulk edit nor a read-only table) and to close; moving is off while a
 * submission runs.
 */
@Composable
fun RowFormHeader(
    title: String,
    modifier: Modifier,
    lastIndex: Int,
    currentIndex: Int,
    origin: Origin,
    submission: Submission,
    readonly: Boolean,
    onClose: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onAdd: () -> Unit,
) {
    val idle = submission !is Submission.Submitting
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        if (origin != Origin.Bulk) {
            Text("${currentIndex + 1} of ${lastIndex + 1}", modifier = Modifier.testTag("$title-position"))
            IconButton(onClick = onPrev, enabled = idle && currentIndex > 0, modifier = Modifier.testTag("$title-prev")) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "previous row")
            }
            IconButton(onClick = onNext, enabled = idle && currentIndex < lastIndex, modifier = Modifier.testTag("$title-next")) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "next row")
            }
            if (!readonly) IconButton(onClick = onAdd, modifier = Modifier.testTag("$title-add")) {
                Icon(Icons.Default.Add, contentDescription = "add row")
            }
        }
        IconButton(onClick = onClose, enabled = idle, modifier = Modifier.testTag("$title-close")) {
            Icon(Icons.Default.Close, contentDescription = "close")
        }
    }
}
