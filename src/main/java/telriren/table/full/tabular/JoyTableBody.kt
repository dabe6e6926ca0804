/*
 * Renders a table as a lazy vertical list with a sticky header row and one entry per row manager,
 * with the header and every row given the same horizontal offset. A horizontal drag anywhere on
 * the list moves that offset by each delta, and on release lets it decay from the fling velocity.
 * Selection lives in the editor: the header checkbox selects or clears all rows, each row checkbox
 * toggles its own row, and selected rows get a tinted cell background. Cell callbacks are wrapped
 * into cell events carrying the page, document, file, table and field position identifiers.
 */
package telriren.table.full.tabular

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.collection.full.controlWidth
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.events.Target
import telriren.table.Column
import telriren.table.full.JoyTableEntry
import telriren.table.full.lazyrow.TableCheckbox
import telriren.tooling.watchAsScopedState
import telriren.utils.Attachment

import kotlinx.coroutines.launch

val HeaderModifier = Modifier
    .fillMaxWidth()
    .height(70.dp)
/**
 * Base for every row cell; the row's selection background is appended to it with then.
 */
val CellModifier = Modifier.fillMaxSize()

@Composable
fun JoyTableBody(
    rows: List<RowManager>,
    editor: TableEditor,
    decorate: Boolean,
    scrollState: LazyListState,
    position: FieldPosition?,
    columns: List<Column>,
    showRowNumbers: Boolean,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend (ComponentEvent.CellEvent<out AbstractFileEditor>) -> List<String>?)? = null,
    onDelete: ((ComponentEvent.CellEvent<out AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent.CellEvent<out AbstractCompStringEditor>) -> String?)? = null,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    modifier: Modifier,
    page: Page, documentId: String, documentIdentifier: String, fileId: String,
    readonly: Boolean,
    singleClickRowEdit: Boolean,
    visibleLimitInRows: Int

) {
    val rowDecorators = editor.rowDecorators.watchAsState()
    // Read through an updated state so the remembered derived states in the header see the current
    // rows list rather than the one captured when they were first remembered.
    val updatedRows by rememberUpdatedState(rows)
    val selectedRowIds by editor.selectedRowIds.watchAsScopedState()
    // Rebuilt only when a different columns list is passed in.
    val columnIds = remember(columns) { columns.map { it.id } }
    // Drag updates and the fling run in this scope on the composition thread, one after another,
    // so each update reads the offset the previous one left.
    val tableScope = rememberCoroutineScope()
    // Remembered, so the horizontal position survives recomposition; header and rows all read this
    // one value.
    val offset = remember { Animatable(0f) }

    // With reverseDirection set, the sign of each drag delta is flipped before it is added to the
    // offset.
    val tableModifier = modifier.draggable(
        orientation = Orientation.Horizontal,
        state = rememberDraggableState { delta ->
            tableScope.launch {
                // snapTo also stops any running decay, so a new drag interrupts a fling in
                // progress.
                offset.snapTo(offset.value + delta)
            }
        },
        onDragStopped = { velocity ->
            tableScope.launch {
                // Decays from the current offset with the release velocity until motion stops.
                offset.animateDecay(velocity, exponentialDecay())
            }
        },
        reverseDirection = true
    )

    // Read here in composition because the theme is only available there; it is also a key for the
    // per-row background below.
    val selectedContainerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)

    LazyColumn(modifier = tableModifier, state = scrollState) {
        // Pinned at the top while rows scroll vertically.
        stickyHeader {
            JoyTableEntry(offset, keys = arrayOf(decorate)) {
                control(
                    "checkbox",
                    controlWidth
                ) {
                    // Select-all is disabled when the table has no rows.
                    val isSelectAllEnabled by remember {
                        derivedStateOf { updatedRows.isNotEmpty() }
                    }
                    val isAllSelected by remember {
                        derivedStateOf {
                            // Compares counts only: with 3 rows and 3 selected ids it is checked;
                            // with 0 rows the enabled check keeps it unchecked even though 0
                            // equals 0.
                            isSelectAllEnabled && selectedRowIds.size == updatedRows.size
                        }
                    }
                    TableCheckbox(
                        editor.id,
                        isAllSelected,
                        isSelectAllEnabled,
                        { checked ->
                            if (checked) {
                                editor.selectAll()
                            } else {
                                editor.unselectAll()
                            }
                        },
                        readonly
                    )
                }

                // The header's optional columns use the same ids, widths and order as the row
                // entries below, so header cells line up with row cells.
                if (showRowNumbers) {
                    control("row-number", width = controlWidth) {
                        RowNumberContent()
                    }
                }

                if (singleClickRowEdit) {
                    control("edit-row", width = controlWidth) {
                        SingleClickRowEditContent()
                    }
                }

                if (decorate) {
                    control("row-decorator", width = decoratorColumnWidth(visibleLimitInRows)) {
                        RowDecoratorContent()
                    }
                }

                // One header cell per data column, keyed by column id like the row cells.
                items(columns, key = { it.id }) { column ->
                    ColumnHeaderContent(column)
                }
            }
        }

        // Keying by row id lets Compose keep each row's remembered state when rows are inserted,
        // removed or reordered.
        itemsIndexed(
            items = updatedRows,
            key = { _, item -> item.row.id }
        ) { index, item ->
            // Events target every selected row when this row is part of a multi-row selection
            fun <E : ComponentEditor> eventOf(
                source: E,
                attachments: List<Attachment>? = null,
                target: String = Target.FieldUpdate.value
            ): ComponentEvent.CellEvent<E> {
                // For example, with rows a and b selected, an event from a targets [a, b]; one
                // from unselected row c targets only [c]; with only a selected it targets [a].
                val rowIds = if (selectedRowIds.contains(item.row.id) && selectedRowIds.size > 1) {
                    selectedRowIds.toList()
                } else listOf(item.row.id)
                // A missing field position is sent as an empty id.
                return ComponentEvent.CellEvent(
                    source, page, rowIds, attachments, null, documentId, documentIdentifier,
                    editor.id, editor.identifier,
                    fileId = fileId,
                    fieldPositionId = position?.id ?: "",
                    target = target
                )
            }

            // Per-row state, passed to every cell and used as an entry key so the entry updates
            // when it changes.
            val rowState by item.state.watchAsScopedState()
            // Rebuilt when the row manager changes; otherwise only recomputed when the selected
            // ids change.
            val isSelected by remember(item) {
                derivedStateOf { selectedRowIds.contains(item.row.id) }
            }
            // Yields an unchanged modifier for unselected rows, so only selected rows draw the
            // background.
            val isSelectedModifier by remember(item, selectedContainerColor) {
                derivedStateOf {
                    if (isSelected) Modifier.background(selectedContainerColor) else Modifier
                }
            }

            JoyTableEntry(offset, keys = arrayOf(decorate, rowState, isSelected)) {
                control(
                    "checkbox",
                    controlWidth
                ) {
                    // Row checkboxes are always enabled; readonly is passed on separately.
                    TableCheckbox(
                        item.row.id,
                        isSelected,
                        true,
                        { checked ->
                            if (checked) editor.select(item.row.id) else editor.unselect(item.row.id)
                        },
                        readonly
                    )
                }

                if (showRowNumbers) {
                    control("row-number", width = controlWidth) {
                        // Shows the 1-based position in the current list, not the row id: index 0
                        // displays 1.
                        Text("${index + 1}")
                    }
                }

                if (singleClickRowEdit) {
                    control("edit-row", width = controlWidth) {
                        // Disabled when readonly; a click sends a focus event whose source is the
                        // table editor itself, targeting this row or the whole selection.
                        EditRowButton(enabled = !readonly) {
                            onFocus?.invoke(eventOf(editor))
                        }
                    }
                }

                if (decorate) {
                    control("row-decorator", width = decoratorColumnWidth(visibleLimitInRows)) {
                        RowDecoratorsContent(item, rowDecorators, visibleLimitInRows)
                    }
                }

                // Each cell callback turns its source editor into a cell event; when the caller
                // passed no upload or capture handler, the cell receives null.
                items(columns, key = { it.id }) { column ->
                    JoyTableCell(
                        manager = item,
                        state = rowState,
                        column = column,
                        columnIds = columnIds,
                        readonly = readonly,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        modifier = CellModifier.then(isSelectedModifier),
                        onUpload = { source -> onUpload?.invoke(eventOf(source)) },
                        onDelete = { source, attachments -> onDelete?.invoke(eventOf(source, attachments)) },
                        onCapture = { source -> onCapture?.invoke(eventOf(source)) },
                        onFieldChange = { source -> onFieldChange?.invoke(eventOf(source)) },
                        onBlur = { source -> onBlur?.invoke(eventOf(source)) },
                        onFocus = { source -> onFocus?.invoke(eventOf(source)) }
                    )
                }
            }
        }
    }
}

/**
 * Width grows with how many decorators a row may show: 0 or 1 (or less) gives one control width, 2
 * gives double, and 3 or more gives two and a half.
 */
fun decoratorColumnWidth(visibleLimit: Int): Dp = when {
    visibleLimit <= 1 -> controlWidth
    visibleLimit == 2 -> controlWidth * 2
    else -> controlWidth * 2.5f
}
