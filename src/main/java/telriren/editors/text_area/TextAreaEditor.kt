/*
 * Another string field; when required, it is invalid while its value is null or "".
 */
package telriren.editors.text_area

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.Component

class TextAreaEditor(component: Component, initial: String? = null) : AbstractCompStringEditor(component, initial)
