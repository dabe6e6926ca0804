package telriren

/** How a form is shown: filled in by the user, or only read. */
@Suppress("EnumEntryName")
enum class Mode { fill, readonly }

/** The page of a document that a field stands on. */
data class Page(val id: String)

/** Where a field stands in a document, with its display settings. */
data class FieldPosition(
    val id: String,
    val format: String? = null,
    val columns: List<ColumnPosition>? = null,
) {
    /** The display settings of one table column at this position. */
    data class ColumnPosition(val id: String, val format: String? = null)
}

/** A small label that a field or a row carries. */
data class Decorator(val label: String)

/** How many decorators a field label and a table row show before they are cut. */
data class DecoratorConfig(
    val visibleLimitInFields: Int = 2,
    val visibleLimitInRows: Int = 1,
)

/** The licence the host hands in; the controls pass it on as it is. */
class License(val key: String?)

/** One field's value as a row event carries it. */
data class Field(val id: String, val value: Any?)
