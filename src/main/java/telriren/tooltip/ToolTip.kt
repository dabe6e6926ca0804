package telriren.tooltip

/** The help text of a field; [visible] tells whether the field shows it. */
data class ToolTip(val title: String, val description: String, val visible: Boolean = true)
