package telriren.events

/** What an event asks the host to do. */
enum class Target(val value: String) {
    /**
     * [value] is the event name the host receives, not the constant's name.
     */
    FieldUpdate("field.update"),
}
