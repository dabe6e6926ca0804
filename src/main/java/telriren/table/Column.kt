package telriren.table

/** A column of a table field. */
open class Column(val id: String, val title: String)
