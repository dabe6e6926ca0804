package telriren.editors.components

import androidx.compose.ui.focus.FocusRequester
import cinematic.Live
import cinematic.MutableLive
import telriren.Decorator
import telriren.editors.table.Origin
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility
import telriren.tooltip.ToolTip

/** The settings of one field, as the document gives them. */
data class Component(
    val id: String,
    val title: String,
    val identifier: String = id,
    val required: Boolean = false,
    val disabled: Boolean = false,
    val tip: ToolTip? = null,
    val decorators: List<Decorator> = emptyList(),
)

/** One choice of a dropdown or multi-select field. */
data class Option(val id: String, val value: String?)

/** What every field's live state tells. */
interface EditorState {
    val validity: ComponentValidity
    val visibility: Visibility
}

/** The live state of a field that holds one value. */
data class ComponentState<T>(
    val data: T,
    override val validity: ComponentValidity,
    override val visibility: Visibility = Visibility.Visible,
) : EditorState

/** Holds one field: its settings, its decorators and its live state. */
abstract class ComponentEditor(val component: Component) {
    val id: String get() = component.id
    val identifier: String get() = component.identifier
    val title: String get() = component.title
    val required: Boolean get() = component.required
    val disabled: Boolean get() = component.disabled
    val tip: ToolTip? get() = component.tip
    /**
     * Starts from the component's decorators. Later changes live here and leave [component] as it
     * is.
     */
    val decorators = MutableLive(component.decorators)
    abstract val state: Live<EditorState>

    /** The focus requester of the control that shows this field now, if one does. */
    internal var focusRequester: FocusRequester? = null

    /** Moves focus to the control that shows this field. */
    fun focus() {
        // Does nothing while no control has set a requester.
        focusRequester?.requestFocus()
    }
}

/** A field that holds one value of type [T]; a required field is invalid while it is empty. */
abstract class AbstractCompEditor<T>(component: Component, initial: T) : ComponentEditor(component) {
    /**
     * This runs while the base class is being built, and it calls the open isEmpty. An override of
     * isEmpty must use only its argument, because subclass properties are not set yet.
     */
    final override val state = MutableLive(ComponentState(initial, validityOf(initial)))

    /** Sets the field's value; [origin] tells where the change was made. */
    @Suppress("UNUSED_PARAMETER")
    fun value(data: T, origin: Origin = Origin.Form) {
        // Validity is worked out again with each value. copy keeps the current visibility.
        state.value = state.value.copy(data = data, validity = validityOf(data))
    }

    /**
     * Only null and "" count as empty, so "  " or 0.0 fill a required field.
     */
    protected open fun isEmpty(data: T): Boolean = data == null || data == ""

    private fun validityOf(data: T): ComponentValidity =
        if (required && isEmpty(data)) ComponentValidity.Invalid("$title is required")
        else ComponentValidity.Valid
}

/** The value of a field that holds one, else null. */
val ComponentEditor?.data: Any? get() = (this as? AbstractCompEditor<*>)?.state?.value?.data

/** A field whose value is a string. */
abstract class AbstractCompStringEditor(component: Component, initial: String?) :
    AbstractCompEditor<String?>(component, initial)
