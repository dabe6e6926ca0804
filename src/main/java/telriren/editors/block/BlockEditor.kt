/*
 * Edits one string value, holding an optional initial string.
 */
package telriren.editors.block

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.Component

class BlockEditor(component: Component, initial: String? = null) : AbstractCompStringEditor(component, initial)
