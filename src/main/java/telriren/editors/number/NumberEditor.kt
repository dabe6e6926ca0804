/*
 * A field holding a Double; when required, null counts as empty.
 */
package telriren.editors.number

import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component

class NumberEditor(component: Component, initial: Double? = null) : AbstractCompEditor<Double?>(component, initial)
