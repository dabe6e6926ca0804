/*
 * A field whose value is a list of image attachments; when required, an empty list is invalid.
 */
package telriren.editors.image

import telriren.editors.components.Component
import telriren.editors.file.AbstractFileEditor
import telriren.utils.Attachment

class ImageEditor(component: Component, initial: List<Attachment> = emptyList()) : AbstractFileEditor(component, initial)
