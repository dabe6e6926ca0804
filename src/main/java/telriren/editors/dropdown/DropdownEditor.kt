package telriren.editors.dropdown

import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component
import telriren.editors.components.Option

/** A field whose value is one of its options, or null. */
class DropdownEditor(component: Component, initial: Option? = null, val options: List<Option> = emptyList()) :
    AbstractCompEditor<Option?>(component, initial)
