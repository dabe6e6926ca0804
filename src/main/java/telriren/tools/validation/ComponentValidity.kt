package telriren.tools.validation

/** Whether a field's value passes its rules, with the message to show when it doesn't. */
sealed interface ComponentValidity {
    data object Valid : ComponentValidity
    data class Invalid(val message: String) : ComponentValidity
}
