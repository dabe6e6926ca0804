package telriren.editors.utils

/** Where a bulk edit's submit stands. */
sealed interface Submission {
    data object Pending : Submission
    /**
     * [completed] counts progress while the submit runs, before Submitted.
     */
    data class Submitting(val completed: Int) : Submission
    data object Submitted : Submission
}
