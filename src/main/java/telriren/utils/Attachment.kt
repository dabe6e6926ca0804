package telriren.utils

/** A file that a file field holds. */
data class Attachment(val id: String, val url: String, val fileName: String? = null)
