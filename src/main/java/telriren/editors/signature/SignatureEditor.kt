package telriren.editors.signature

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.Component

/** A signature field; its value is the signature as a PNG data URL. */
class SignatureEditor(component: Component, initial: String? = null) : AbstractCompStringEditor(component, initial)
