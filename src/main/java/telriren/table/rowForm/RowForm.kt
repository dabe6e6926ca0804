/*
 * Shows an editing form for one table row: a header with title and row navigation, a scrollable
 * list of the row's cell editors, and, for bulk-origin forms, a Cancel/Submit footer. The list
 * from manager.all() feeds both the scroll-to-column effect and Components, so an editor's index
 * in that list is the item index passed to scrollToItem. The submission state gates editing. While
 * it is Submitting, the editors are forced readonly, Cancel is hidden and Submit is disabled.
 * Closing, submitting, moving between rows and adding a row are all handed back to the caller
 * through callbacks.
 */
package telriren.table.rowForm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.Components
import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.utils.Submission
import kotlinx.coroutines.delay

/**
 * currentIndex and lastIndex go only to the header for row navigation. preview becomes the page
 * index for Components. showUnsupportedColumns also decides whether Components shows its header.
 */
@Composable
fun RowForm(
    title: String,
    manager: RowManager,
    mode: Mode,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    page: Page,
    submission: Submission,
    origin: Origin,
    maxAllowedSizeMB: Int? = null,
    lastIndex: Int,
    license: License,
    readonly: Boolean,
    focus: Boolean,
    columnIdToScrollTo: String? = null,
    scrollState: LazyListState? = rememberLazyListState(),
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String)? = null,
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent<*>) -> Unit)? = null,
    currentIndex: Int,
    preview: Int,
    showUnsupportedColumns: Boolean,
    modifier: Modifier,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onAdd: () -> Unit,
    decoratorConfig: DecoratorConfig,
) {
    val editors = manager.all()
    val decorators = manager.row.decorators.cells

    // Scroll to the requested column's editor and optionally focus it
    LaunchedEffect(columnIdToScrollTo) {
        // The effect is keyed on columnIdToScrollTo, so it runs again only when that id changes.
        // When find yields null, nothing is scrolled or focused.
        val editorToFocus = manager.find(columnIdToScrollTo) ?: return@LaunchedEffect
        // indexOf gives -1 for an editor missing from the list, and coerceAtLeast turns that into
        // 0. For example, -1 becomes 0, so the list scrolls to its top instead of passing a
        // negative index.
        val scrollIndex = editors.indexOf(editorToFocus).coerceAtLeast(0)
        // With a null scrollState no scroll happens, but focusing below still goes ahead.
        scrollState?.scrollToItem(scrollIndex)
        if (!focus) return@LaunchedEffect
        // Focus is requested 100 ms after the scroll call returns rather than straight away.
        delay(100)
        editorToFocus.focus()
    }

    Column(
        modifier = modifier.background(
            color = MaterialTheme.colorScheme.surface,
            shape = MaterialTheme.shapes.large,
        )
    ) {
        RowFormHeader(
            title = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
            lastIndex = lastIndex,
            currentIndex = currentIndex,
            origin = origin,
            submission = submission,
            readonly = readonly,
            onClose = onClose,
            onPrev = onPrev,
            onNext = onNext,
            onAdd = onAdd,
        )

        Spacer(modifier = Modifier.height(height = 8.dp))

        // This shadows the mode parameter for everything below. A Submitting state overrides the
        // caller's mode with readonly, and any other state keeps the caller's mode.
        val mode = if (submission is Submission.Submitting) Mode.readonly else mode

        // Weight 1f lets the editor list take the height left after the header and footer spacers.
        // The add-row button is hidden here because adding goes through the header's onAdd.
        Components(
            editors = editors,
            mode = mode,
            page = page,
            pageIndex = preview,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
            hideAddRowButton = true,
            origin = origin,
            spaceBetween = Arrangement.spacedBy(16.dp),
            showHeader = showUnsupportedColumns,
            showUnsupportedColumns = showUnsupportedColumns,
            isMobile = false,
            isTable = false,
            license = license,
            modifier = Modifier.weight(1f),
            paddingValues = PaddingValues(horizontal = 16.dp),
            scrollState = scrollState,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onUpload = onUpload,
            onDelete = onDelete,
            onCapture = onCapture,
            onFieldChange = onFieldChange,
            onBlur = onBlur,
            onFocus = onFocus,
            decoratorConfig = decoratorConfig
        )

        // Only Bulk-origin forms get this footer, and other origins have no submit button in this
        // form.
        if (origin == Origin.Bulk) {
            Spacer(modifier = Modifier.height(height = 8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is removed rather than disabled while submitting, but the 8 dp spacer
                // after it is still laid out.
                if (submission !is Submission.Submitting) {
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.testTag("$title-capture-cancel")
                    ) {
                        Text("Cancel")
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = onSubmit,
                    enabled = submission !is Submission.Submitting,
                    modifier = Modifier.testTag("$title-capture-submit")
                ) {
                    // Because this when is used as a value, it must cover every Submission case.
                    // While submitting, the label starts with submission.completed, so a count of
                    // 3 shows as 3 Updating...
                    Text(
                        when (submission) {
                            is Submission.Pending -> "Submit"
                            is Submission.Submitting -> "${submission.completed} Updating..."
                            is Submission.Submitted -> "Submitted"
                        }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(height = 8.dp))
    }
}
