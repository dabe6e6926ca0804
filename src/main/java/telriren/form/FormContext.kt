package telriren.form

import telriren.FieldPosition
import telriren.Signal

/** What a form's parts share: where each field stands, by component id, and the capture handler. */
class FormContext(
    val fieldPositionMap: Map<String, FieldPosition>,
    val onCapture: ((Signal<Any>) -> Unit)?,
)
