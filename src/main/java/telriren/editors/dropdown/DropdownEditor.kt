package telriren.editors.dropdown

import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component
import telriren.editors.components.Option

/** A field whose value is one chosen option, or null. */
class DropdownEditor(component: Component, initial: Option? = null) :
    AbstractCompEditor<Option?>(component, initial)
