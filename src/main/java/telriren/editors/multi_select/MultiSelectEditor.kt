package telriren.editors.multi_select

import telriren.editors.components.AbstractCompEditor
import telriren.editors.components.Component
import telriren.editors.components.ComponentState
import telriren.editors.components.Option
import telriren.editors.table.Origin

/** The live state of a multi-select field: the selected options. */
typealias MultiSelectEditorState = ComponentState<List<Option>>

/** Options of which the user picks several ([multiple]) or one. */
class MultiSelectEditor(
    component: Component,
    val options: List<Option>,
    val multiple: Boolean = true,
    initial: List<Option> = emptyList(),
) : AbstractCompEditor<List<Option>>(component, initial) {
    // An empty selection counts as empty, so a required field needs one option.
    override fun isEmpty(data: List<Option>): Boolean = data.isEmpty()

    /** Selects the option, or unselects it when it is selected; a single choice replaces the last. */
    fun toggle(option: Option, origin: Origin = Origin.Form) {
        val selected = state.value.data
        value(
            when {
                // Options are matched by equality of id and value. In single mode, toggling the
                // chosen option clears the selection.
                option in selected -> selected - option
                multiple -> selected + option
                else -> listOf(option)
            },
            origin,
        )
    }
}
