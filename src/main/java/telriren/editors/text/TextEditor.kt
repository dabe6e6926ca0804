/*
 * A field holding a string; when required, null and "" both count as empty.
 */
package telriren.editors.text

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.Component

class TextEditor(component: Component, initial: String? = null) : AbstractCompStringEditor(component, initial)
