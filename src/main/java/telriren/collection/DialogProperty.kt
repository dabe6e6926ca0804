package telriren.collection

import androidx.compose.ui.window.DialogProperties

/** The properties of this library's dialogs: as wide as their content asks. */
val telrirenDialogProperty = DialogProperties(usePlatformDefaultWidth = false)
