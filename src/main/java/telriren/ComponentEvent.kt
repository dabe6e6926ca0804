package telriren

import telriren.editors.components.ComponentEditor
import telriren.utils.Attachment

/** What a field sends its host: the editor it came from, where it stands, and what it is for. */
open class ComponentEvent<out E : ComponentEditor>(
    val source: E,
    val page: Page,
    val attachments: List<Attachment>?,
    val documentId: String,
    val documentIdentifier: String,
    val fileId: String,
    val fieldPositionId: String,
    val target: String,
) {
    /** An event of a table cell: it also names the table, the rows it applies to and, in a collection, the schema. */
    class CellEvent<out E : ComponentEditor>(
        source: E,
        page: Page,
        val rowIds: List<String>,
        attachments: List<Attachment>?,
        val schemaId: String?,
        documentId: String,
        documentIdentifier: String,
        val tableId: String,
        val tableIdentifier: String,
        fileId: String,
        fieldPositionId: String,
        target: String,
    ) : ComponentEvent<E>(source, page, attachments, documentId, documentIdentifier, fileId, fieldPositionId, target)
}
