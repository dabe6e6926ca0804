/*
 * Shows a compact, read-only preview of one table cell, picking what to draw from the runtime type
 * of the editor that holds the cell's value. Most branches subscribe to the editor's state, so the
 * preview recomposes when the value changes. They then show ellipsized text, an icon or a
 * delegated preview composable. Missing values become an empty string for text-like editors, 0 for
 * numbers, and an outline-tinted placeholder icon for images, dates and dropdowns. Date cells can
 * take their format from the column in position whose id matches columnId.
 */
package telriren.table.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import cinematic.watchAsState

import com.ionspin.kotlin.bignum.decimal.BigDecimal

import telriren.FieldPosition
import telriren.date.DEFAULT_DATE_TIME_FORMAT
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.block.BlockEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor
import telriren.multi_select.MultiSelectTablePreviewCell
import telriren.signature.SignatureTableCellPreview
import telriren.tooling.watchAsScopedState
import telriren.utils.format
import telriren.utils.replaceHolders

/**
 * columnId and position are read only by the DateEditor branch. modifier goes to whichever single
 * element the chosen branch draws.
 */
@Composable
internal fun JoyTableCellPreview(
    editor: ComponentEditor?,
    columnId: String,
    position: FieldPosition?,
    modifier: Modifier,
) {
    // A null editor matches no `is` check and falls to the final branch, which shows "?", as does
    // any editor type not listed here.
    when (editor) {
        is TextEditor -> editor.state.watchAsState()
            .run { data ?: "" }
            .run {
                // A null value shows as an empty single-line cell rather than being skipped, so
                // the cell keeps its modifier and layout.
                Text(
                    text = this,
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        is BlockEditor -> editor.state.watchAsState()
            .run { data ?: "" }
            .run {
                Text(
                    text = this,
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        is TextAreaEditor -> editor.state.watchAsState()
            .run { data ?: "" }
            .run {
                // Unlike the other text-like branches, a text area preview may wrap to five lines
                // before the ellipsis.
                Text(
                    text = this,
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 5
                )
            }

        is NumberEditor -> editor.state.watchAsState()
            .run { data }
            .run {
                // A null number shows as "0", so an empty cell and a zero cell look the same.
                // toPlainString writes digits without an exponent, so a value of 1.0E7 shows as
                // 10000000.
                Text(
                    text = BigDecimal.fromDouble(this ?: 0.0)
                        .toPlainString(),
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        is SignatureEditor -> {
            // The possibly null value is passed on unchanged, so SignatureTableCellPreview decides
            // what an empty signature looks like.
            editor.state
                .watchAsState()
                .run { data }
                .run { SignatureTableCellPreview(modifier, this) }
        }

        is MultiSelectEditor -> {
            // The whole editor is handed over, and this function does not observe its state here.
            MultiSelectTablePreviewCell(
                editor = editor,
                modifier = modifier,
            )
        }

        is ImageEditor -> {
            // Reading the delegated state inside this composable ties recomposition to changes in
            // the image data.
            val state by editor.state.watchAsScopedState()
            // An empty image list shows the add-photo icon in the outline color. Otherwise it
            // shows a generic image icon in the current content color. The icon carries no content
            // description in either case.
            state.data.isEmpty()
                .run {
                    Icon(
                        imageVector = if (this) Icons.Outlined.AddPhotoAlternate else Icons.Default.Image,
                        contentDescription = null,
                        modifier = modifier,
                        tint = if (this) MaterialTheme.colorScheme.outline else LocalContentColor.current
                    )
                }
        }

        is DateEditor -> {
            val state by editor.state.watchAsScopedState()
            // Column-level settings for this cell, used to override the editor's date format
            val cellDateFormat = remember(position, columnId) {
                // Keyed on position and columnId, so a cell moved to another column looks up that
                // column. A null position or no matching column id gives null, and the editor
                // format is used.
                position?.columns?.firstOrNull { it.id == columnId }
            }
            // No date yet gives a calendar placeholder in the outline color instead of text.
            if (state.data == null) {
                Icon(
                    imageVector = Icons.Outlined.CalendarToday,
                    contentDescription = null,
                    modifier = modifier,
                    tint = MaterialTheme.colorScheme.outline
                )
            } else {
                // The format falls back from the column setting to the editor's own format to
                // DEFAULT_DATE_TIME_FORMAT, and is passed through replaceHolders before format. The
                // !! holds because the null case took the icon branch above, within the same read
                // of state.
                Text(
                    text = format(
                        replaceHolders(
                            cellDateFormat?.format ?: editor.format ?: DEFAULT_DATE_TIME_FORMAT
                        ),
                        state.data!!,
                        editor.timeZone
                    ),
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        is DropdownEditor -> {
            // The dropdown shows its selected option's value as text.
            val state by editor.state.watchAsScopedState()
            // The safe call yields null both when nothing is selected and when the selection has a
            // null value. Either case draws the dash icon below.
            state.data?.value
                .run {
                    if (this != null) {
                        Text(
                            text = this,
                            modifier = modifier,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    } else {
                        // The dash marks an empty dropdown cell, tinted like the other
                        // placeholders so it reads as absent rather than as data.
                        Icon(
                            imageVector = Icons.Default.Remove,
                            contentDescription = null,
                            modifier = modifier,
                            tint = MaterialTheme.colorScheme.outline
                        )
                    }
                }
        }

        is BarcodeEditor -> editor.state.watchAsState()
            .run { data ?: "" }
            .run {
                // A barcode is previewed as its raw string on one line, and a null value shows as
                // an empty string.
                Text(
                    text = this,
                    modifier = modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            else -> Text(
                text = "?",
                modifier = modifier
            )
        }
    }
