package telriren.editors.table

/** Where a change was made: the form, a table row, or a bulk edit of several rows. */
enum class Origin { Form, Row, Bulk }
