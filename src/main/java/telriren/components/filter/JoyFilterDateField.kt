/*
 * Builds a read-only date field for filters on top of RawDateTimeField. That field supplies the
 * formatted text, an interaction source and a callback that opens the picker, and this code draws
 * the text field with an action button over its end. onChange is passed in as RawDateTimeField's
 * change callback, and the Clear button also calls it with null, so the caller owns the stored
 * value.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone

/**
 * Date field used in filters, showing a placeholder while no date is set.
 *
 * @param value Selected date, or `null` when empty.
 * @param format Display format.
 * @param timeZone TimeZone passed to the underlying date field.
 * @param onChange Callback with the new value, or `null` when cleared.
 */
@Composable
fun JoyFilterDateField(
    value: Long?,
    format: String?,
    timeZone: TimeZone,
    id: String,
    onChange: (Long?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The trailing lambda gets displayValue, interactionSource and onOpenPicker, and a blank
    // displayValue is treated below as no date. The field is forced to full width on top of the
    // caller's modifier.
    telriren.date.RawDateTimeField(
        value = value,
        format = format,
        timeZone = timeZone,
        id = id,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth()
    ) { displayValue, interactionSource, onOpenPicker ->
        val textColor = if (displayValue.isBlank()) {
            // Blank text takes the outline color, so the placeholder reads as a hint and not as a
            // value.
            MaterialTheme.colorScheme.outline
        } else {
            LocalContentColor.current
        }
        // The start side keeps the small extraSmall corners, while the end side, where the button
        // sits, takes the rounder extraLarge corners.
        val shape = MaterialTheme.shapes.extraSmall.copy(
            topEnd = MaterialTheme.shapes.extraLarge.topStart,
            bottomEnd = MaterialTheme.shapes.extraLarge.bottomStart
        )
        // Typing is blocked by readOnly, a no-op onValueChange and no keyboard on focus. The
        // shared interactionSource lets RawDateTimeField observe presses on this field.
        OutlinedTextField(
            value = displayValue.ifBlank { "-Select date-" },
            onValueChange = {},
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyMedium,
            keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
            interactionSource = interactionSource,
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor
            ),
            modifier = Modifier.fillMaxWidth()
        )

        // A set date shows a clear button, otherwise a button that opens the picker.
        if (value != null && value != 0L) {
            // Both null and 0L count as no date, so a value of 0 shows Add date. Clear sends null,
            // never 0. The align calls rely on a BoxScope receiver, which stacks the button over
            // the field's end.
            FilledTonalIconButton(
                onClick = { onChange(null) },
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                ),
                modifier = Modifier
                    .size(width = 72.dp, height = 44.dp)
                    .padding(end = 6.dp)
                    .align(Alignment.CenterEnd)
            ) {
                Text("Clear", style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // This button is wider (96 dp against 72 dp) to fit its longer label, and it only
            // opens the picker without changing the value itself.
            FilledTonalIconButton(
                onClick = onOpenPicker,
                modifier = Modifier
                    .size(width = 96.dp, height = 44.dp)
                    .padding(end = 6.dp)
                    .align(Alignment.CenterEnd)
            ) {
                Text("Add date", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
