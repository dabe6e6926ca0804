/*
 * Edits one string value, holding an optional initial string.
 */
package telriren.editors.barcode

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.Component

class BarcodeEditor(component: Component, initial: String? = null) : AbstractCompStringEditor(component, initial)
