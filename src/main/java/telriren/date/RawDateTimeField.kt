package telriren.date

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import telriren.utils.Picking
import telriren.utils.format
import telriren.utils.instantFrom
import telriren.utils.replaceHolders
import telriren.utils.requiresDate
import telriren.utils.requiresTime

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Date and time field that keeps its value as epoch millis and edits it through a date picker,
 * then a time picker if the pattern needs one. A null value shows as an empty string.
 */
@Composable
internal fun RawDateTimeField(
    value: Long?,
    format: String?,
    timeZone: TimeZone,
    readonly: Boolean = false,
    id: String,
    onValueChange: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(value: String, interactionSource: MutableInteractionSource, onTap: () -> Unit) -> Unit,
) {
    // Timezone
    val dialogVisible = remember { mutableStateOf(false) }
    // The date picker works on UTC midnight millis, so this shifts the stored instant by the zone
    // offset at that instant to land on the zone's calendar day. Example: 20:00 local in UTC-05:00
    // is 01:00 UTC next day, and -18 000 000 ms brings it back.
    val offsetMillis: Int = remember(value, timeZone) {
        value?.let { timeZone.offsetAt(instantFrom(it)).totalSeconds * 1000 } ?: 0
    }

    // For the sake of formatting
    val pattern = remember(format) { replaceHolders(format ?: DEFAULT_DATE_TIME_FORMAT) }
    // A pattern with no date part opens straight on the time picker.
    val initialPick = remember(pattern) { if (requiresDate(pattern)) Picking.Date else Picking.Time }

    // Check if time is displayed in 24-hour format
    val is24Hour = remember(format) { format?.contains("a") == false }

    val picking = remember(initialPick) { mutableStateOf(initialPick) }

    // The pickers
    val dateValue: Long? = value?.let { it + offsetMillis }
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = dateValue,
        initialDisplayMode = if (readonly) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = object : SelectableDates {
            // Both selectable checks return false when readonly, so no day or year can be picked.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = readonly.not()

            override fun isSelectableYear(year: Int): Boolean = readonly.not()
        }
    )

    // Rebuilt from the value and the clock mode each time they change, so picker edits not yet
    // submitted are lost on an outside update.
    val timePickerState = remember(value, is24Hour) {
        val time = value?.let { instantFrom(it).toLocalDateTime(timeZone).time }
        TimePickerState(time?.hour ?: 0, time?.minute ?: 0, is24Hour)
    }

    // Apply external value changes to DatePicker
    LaunchedEffect(value) {
        // Keeps the date picker in step with a value changed from outside.
        datePickerState.selectedDateMillis = dateValue
    }

    // The display
    val interactionSource = remember { MutableInteractionSource() }
    // Only Release opens the dialog, so a press that is cancelled does nothing.
    LaunchedEffect(interactionSource, readonly) {
        if (readonly) return@LaunchedEffect
        // Open the dialog when the field is tapped
        launch {
            interactionSource.interactions.collect {
                if (it is PressInteraction.Release) {
                    picking.value = initialPick
                    dialogVisible.value = true
                }
            }
        }
    }
    val selectedDate = datePickerState.selectedDateMillis
    val currentValue = remember(value, timePickerState, selectedDate, timeZone) {
        value?.let { format(pattern, it, timeZone) } ?: ""
    }

    Box(modifier) {
        content(this, currentValue, interactionSource) {
            picking.value = initialPick
            dialogVisible.value = true
        }
    }

    if (dialogVisible.value) JoyDateTimeDialog(
        id = id,
        picking = picking.value,
        requiresDate = requiresDate(pattern),
        requiresTime = requiresTime(pattern),
        datePickerState = datePickerState,
        timePickerState = timePickerState,
        onDismiss = {
            dialogVisible.value = false
            datePickerState.selectedDateMillis = dateValue // Reset internal picker changes
        },
        onSubmit = {
            when (picking.value) {
                // When the pattern also shows time, Submit moves on to the time picker instead of
                // saving, so the value is written once.
                Picking.Date -> {
                    if (requiresTime(pattern)) {
                        picking.value = Picking.Time
                    } else {
                        val value = datePickerState.selectedDateMillis?.let { utc ->

                            // Remove offset
                            val day = instantFrom(utc).toLocalDateTime(TimeZone.UTC).date
                            // Reverses the shift done for the picker, using the offset in force at
                            // the start of the picked day in the zone.
                            day.atStartOfDayIn(timeZone).toEpochMilliseconds()
                        }
                        onValueChange(value)
                        dialogVisible.value = false
                    }
                }
                Picking.Time -> {
                    // Calculate total minutes
                    val totalMinutes: Int = timePickerState.minute + timePickerState.hour * 60
                    val selectedDateUTC = datePickerState.selectedDateMillis
                    val utc = selectedDateUTC?.let { utc ->

                        // Add time to remove offset
                        val wallTime = instantFrom(utc + totalMinutes * 60 * 1000L).toLocalDateTime(TimeZone.UTC)
                        // The picked day plus the chosen clock time, moved back from zone time to
                        // an instant with the offset in force at that time. Example: 09:30 gives
                        // 570 minutes, so 34 200 000 ms are added before the zone is applied.
                        wallTime.toInstant(timeZone).toEpochMilliseconds()
                    } ?: run {
                        // Use today's timeZone date
                        val todayLDT = Clock.System.now().toLocalDateTime(timeZone).date
                        // No date was picked, so the chosen time is placed on the current date in
                        // the given zone.
                        todayLDT.atTime(timePickerState.hour, timePickerState.minute).toInstant(timeZone).toEpochMilliseconds()
                    }

                    dialogVisible.value = false
                    onValueChange(utc)
                }
            }
        }
    )
}
