/*
 * Renders one item of a lazy collection list. The class is itself a composable function of the
 * lazy item scope and an index, so it can be handed to a lazy list as item content. For each index
 * it reads the entry's table state and row decorators and builds a column list that drops
 * UnknownColumn entries unless showUnsupportedColumns is set. Table entries are drawn through
 * JoyTableEntry with a table menu, and row entries through LazyRowEntry with a row menu. Both
 * kinds share the same offset animatable and get the same filtered columns, and selection is read
 * from selectedState on each recomposition.
 */
package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.DecoratorConfig
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.table.full.JoyTableEntry
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.tooling.rememberScopedLive
import telriren.unknown.UnknownColumn

import kotlin.coroutines.EmptyCoroutineContext

/**
 * Holds the list-wide settings and callbacks once, so each call only needs an index; the
 * constructor values go unchanged to the table or row menu.
 */
class JoyCollectionBodyItemContent(
    private val items: List<LazyEntry>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val readonly: Boolean,
    private val selectedState: State<List<CollectionSelection>>,
    private val editor: CollectionEditor,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val decoratorConfig: DecoratorConfig,
    private val selectedContainerColor: Color,
    private val onFocus: OnFocus,
    private val page: telriren.Page,
    private val documentId: DocID,
    private val documentIdentifier: DocIdentifier,
    private val fileId: FileID,
    private val fieldPositionId: FieldPositionID,
    private val onUpload: StartFileProcess,
    private val onDelete: EndFileProcess,
    private val onCapture: StartFileProcess,
    private val onFieldChange: OnFieldChange,
    private val onBlur: OnBlur,
    private val maxAllowedSizeMB: Int?,
    private val showUnsupportedColumns: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A hidden entry returns before any remember or effect is called, so its item emits no
        // content.
        if (entry.hidden) return
        val tableLive = entry.table.state
        // Turns the table's live state into state held by this composition, starting from its
        // current value, so a change to columns or decorate recomposes the item.
        val tableState = rememberScopedLive(tableLive, tableLive.value, EmptyCoroutineContext)
        val decorate = tableState.value.decorate
        // For rows, this is passed as a key next to the row's own decorators.
        val rowDecorators = entry.table.rowDecorators.watchAsState()
        // Unknown columns are left out unless unsupported columns should be shown
        val columnsList = remember(
            entry.table.identifier,
            tableState.value.columns,
            showUnsupportedColumns
        ) {
            if (showUnsupportedColumns) {
                tableState.value.columns
            } else {
                // The list is rebuilt only when the table identifier, the column list or the flag
                // changes. For example, columns [text, unknown, number] with the flag off give
                // [text, number]; with the flag on, the original list is used as is.
                tableState.value.columns.mapNotNull {
                    if (it is UnknownColumn) {
                        return@mapNotNull null
                    }
                    return@mapNotNull it
                }
            }
        }
        when (entry) {
            is TableEntry -> {
                // The keys hold the entry id, the full current row list, validity, the selection
                // value, readonly and decorate.
                JoyTableEntry(
                    state = offset,
                    content = {
                        table(
                            state = offset,
                            entry = entry,
                            readonly = readonly,
                            page = page,
                            onTableChange = onFieldChange,
                            collectionEditor = editor
                        )
                    },
                    keys = arrayOf(
                        entry.id,
                        entry.table.rows.state.value.all,
                        entry.isValid,
                        selectedState.value,
                        readonly,
                        decorate
                    ),
                    menuContent = remember(
                        entry,
                        selectedState,
                        editor,
                        readonly,
                        showRowNumbers,
                        singleClickRowEdit,
                        decorate,
                        decoratorConfig,
                        columnsList,
                    ) {
                        {
                            // The menu lambda is remembered and rebuilt only when a listed value
                            // changes. It gets the selectedState object rather than its value, so
                            // the menu can read the selection when it draws.
                            collectionTableMenu(
                                entry,
                                showRowNumbers,
                                singleClickRowEdit,
                                decorate,
                                decoratorConfig,
                                columnsList,
                                editor,
                                readonly,
                                selectedState
                            )
                        }
                    },
                )
            }

            is RowEntry -> {
                // With Unit as the key, the block from rowEntryEffect runs once when this item
                // enters composition and is not restarted on recomposition. It is cancelled when
                // the item leaves composition.
                LaunchedEffect(key1 = Unit, rowEntryEffect(entry))
                // The row is selected when any selection has its entryId. For example, selections
                // for ids A and C mark row C as selected but not row B.
                val isSelected = remember(entry, selectedState.value) {
                    selectedState.value.any { it.entryId == entry.id }
                }
                // The modifier is built before the menu, so it is both a remember key and an
                // argument of the row menu.
                val rowContainerModifier = if (isSelected) {
                    Modifier.background(selectedContainerColor)
                } else {
                    Modifier
                }
                // These decorators come from the row's manager, not the table. They serve both as
                // a key and as menu input, so a change to them redraws the row.
                val decorators = entry.manager.decorators.watchAsState()
                // Unlike the table branch, these keys also include expanded and number, so
                // expanding a row or renumbering it counts as a change.
                LazyRowEntry(
                    state = offset,
                    keys = arrayOf(
                        entry.id,
                        entry.expanded,
                        entry.isValid,
                        entry.number,
                        selectedState.value,
                        readonly,
                        decorate,
                        rowDecorators,
                        decorators,
                    ),
                    expandedHeight = 70.dp,
                    menuContent = remember(
                        entry,
                        editor,
                        isSelected,
                        readonly,
                        rowContainerModifier,
                        showRowNumbers,
                        singleClickRowEdit,
                        decorate,
                        decoratorConfig,
                        decorators,
                        onFocus,
                        page,
                        documentId,
                        documentIdentifier,
                        fileId,
                        fieldPositionId,
                        columnsList,
                        onUpload,
                        onDelete,
                        onCapture,
                        onFieldChange,
                        onBlur,
                        maxAllowedSizeMB
                    ) {
                        {
                            // The row menu gets the document, file and field identifiers together
                            // with the upload, delete, capture, change and blur callbacks.
                            // maxAllowedSizeMB is passed through even when null.
                            collectionRowMenu(
                                entry = entry,
                                showRowNumbers = showRowNumbers,
                                singleClickRowEdit = singleClickRowEdit,
                                decorate = decorate,
                                decoratorConfig = decoratorConfig,
                                columns = columnsList,
                                editor = editor,
                                isSelected = isSelected,
                                readOnly = readonly,
                                rowContainerModifier = rowContainerModifier,
                                decorators = decorators,
                                onFocus = onFocus,
                                page = page,
                                documentId = documentId,
                                documentIdentifier = documentIdentifier,
                                fileId = fileId,
                                fieldPositionId = fieldPositionId,
                                onUpload = onUpload,
                                onDelete = onDelete,
                                onCapture = onCapture,
                                onFieldChange = onFieldChange,
                                onBlur = onBlur,
                                maxAllowedSizeMB = maxAllowedSizeMB
                            )
                        }
                    }
                )
            }
        }
    }

}
