package telriren.editors.date

import kotlinx.datetime.TimeZone
import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component
import telriren.editors.components.ComponentState

/** The live state of a date field: its value in epoch millis, or null. */
typealias DateEditorState = ComponentState<Long?>

/** A date or date-time field, shown in [timeZone] with its own [format] pattern. */
class DateEditor(
    component: Component,
    initial: Long? = null,
    val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    val format: String? = null,
) : AbstractCompEditor<Long?>(component, initial)
