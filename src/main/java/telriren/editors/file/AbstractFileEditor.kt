package telriren.editors.file

import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component
import telriren.utils.Attachment

/** A field whose value is a list of files. */
abstract class AbstractFileEditor(component: Component, initial: List<Attachment>) :
    AbstractCompEditor<List<Attachment>>(component, initial) {
    /**
     * An empty list counts as empty, so a required field needs one file.
     */
    override fun isEmpty(data: List<Attachment>): Boolean = data.isEmpty()
}
