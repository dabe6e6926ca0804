/*
 * Shows and captures signatures in Compose, with each signature kept as a PNG data URL. imageFrom
 * decodes such a URL into a bitmap for Preview, for the table-cell preview and for the capture
 * pad's background. SignatureCapture keeps strokes, tap dots, the drag in progress and any typed
 * text in remembered state. It draws them on a Canvas through drawSignature and hands them, with
 * the pad's size, to CaptureActionButtons. When a capture comes back, the editor's value is set
 * first, then a Change signal is sent, then onDone is called.
 */
package telriren.signature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.io.encoding.Base64
import org.jetbrains.skia.Image as SkiaImage
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin

/** What the signature surface shows: nothing yet, a saved signature, or the capture pad. */
sealed class State {
    data object Empty : State()
    /**
     * A saved signature, held as its data URL.
     */
    data class Preview(val url: String) : State()
    /**
     * The pad is open; url is the signature to fall back on, and is null when there was none.
     */
    data class Capturing(val url: String?) : State()

    /** Opens the capture pad, keeping the saved signature to fall back on. */
    fun toCapturing(): Capturing = when (this) {
        is Empty -> Capturing(null)
        is Preview -> Capturing(url)
        is Capturing -> this
    }

    /**
     * One fixed phrase per state; for example, Preview gives "signature preview".
     */
    fun toContentDescription(): String = when (this) {
        is Empty -> "empty signature"
        is Preview -> "signature preview"
        is Capturing -> "capturing signature"
    }
}

/** Decodes a `data:image/png;base64,...` URL, or gives null when it holds no image. */
internal fun imageFrom(url: String?): ImageBitmap? = runCatching {
    // The !! throws on a null url, and bad Base64 or undecodable bytes throw too; runCatching
    // turns each failure into null. Only the text after the first comma is decoded, and a string
    // with no comma is decoded whole.
    SkiaImage.makeFromEncoded(Base64.decode(url!!.substringAfter(","))).toComposeImageBitmap()
}.getOrNull()

/** Draws the strokes, the dots and the typed text of a signature. */
fun drawSignature(
    drawScope: DrawScope,
    measurer: TextMeasurer,
    textStyle: TextStyle,
    paths: List<Path>,
    points: List<Offset>,
    text: String,
    textColor: Color,
) = with(drawScope) {
    // Each finished stroke is drawn as a 3 dp line, converted to pixels for the current density.
    paths.forEach { drawPath(it, textColor, style = Stroke(width = 3.dp.toPx())) }
    // Each tap point is drawn as a filled dot with a 2 dp radius.
    points.forEach { drawCircle(textColor, radius = 2.dp.toPx(), center = it) }
    // Typed text is measured and then centred. On a 300 px wide canvas with 100 px wide text, the
    // left edge sits at (300 − 100) / 2 = 100 px.
    if (text.isNotEmpty()) {
        val layout = measurer.measure(text, textStyle.copy(color = textColor))
        drawText(layout, topLeft = Offset((size.width - layout.size.width) / 2, (size.height - layout.size.height) / 2))
    }
}

/** A saved signature; a tap on it calls [onClick]. */
@Composable
fun Preview(urlString: String, maxAllowedSizeMB: Int?, onClick: () -> Unit) {
    // Keyed on the URL, so it decodes once per URL and not on every recomposition. An undecodable
    // URL shows nothing, which also leaves nothing to tap.
    val image = remember(urlString) { imageFrom(urlString) }
    if (image != null) Image(
        bitmap = image,
        contentDescription = "signature",
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxSize().clickable(onClick = onClick),
    )
}

/** A signature in a table cell: the image, or a pen icon while there is none. */
@Composable
fun SignatureTableCellPreview(modifier: Modifier, url: String?) {
    // A null or undecodable URL shows the pen icon instead of an image.
    val image = remember(url) { imageFrom(url) }
    if (image == null) Icon(Icons.Outlined.Draw, null, modifier, tint = MaterialTheme.colorScheme.outline)
    else Image(image, contentDescription = "signature", modifier = modifier, contentScale = ContentScale.Fit)
}

/**
 * The capture pad: strokes drawn by dragging, dots by tapping, and an optional typed name. A saved
 * capture is set on the editor with a Change signal before [onDone] gets it.
 */
@Composable
fun SignatureCapture(
    signatureEditor: SignatureEditor,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    url: String?,
    origin: Origin,
    onSignal: (Signal<String>) -> Unit,
    onDone: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Finished strokes, kept in a snapshot list so that each one added redraws the canvas.
    val paths = remember { mutableStateListOf<Path>() }
    val points = remember { mutableStateListOf<Offset>() }
    // Positions of the drag in progress; the list is empty while no drag runs.
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    // Set by Clear. It hides the saved signature and is also passed to the action buttons.
    var cleared by remember { mutableStateOf(false) }
    // The canvas size in pixels; it stays null until the first layout.
    var size by remember { mutableStateOf<Size?>(null) }
    val measurer = rememberTextMeasurer()
    val textStyle = MaterialTheme.typography.headlineSmall
    // Recomputed when url or cleared changes. While cleared is true, any url gives null.
    val existing = remember(url, cleared) { if (cleared) null else imageFrom(url) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
            // The saved signature sits behind the canvas, so new ink is drawn over it.
            existing?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            Canvas(
                Modifier.fillMaxSize().testTag("${signatureEditor.id}-capture-pad")
                    .onSizeChanged { size = it.toSize() }
                    .pointerInput(Unit) { detectTapGestures { points += it } }
                    .pointerInput(Unit) {
                        // Each drag collects positions into current. When the drag ends, they
                        // become one Path that starts at the first point and draws a line to each
                        // later point.
                        detectDragGestures(
                            onDragStart = { current = listOf(it) },
                            onDrag = { change, _ -> current = current + change.position },
                            onDragEnd = {
                                paths += Path().apply {
                                    // onDragStart runs before onDragEnd and puts the start point
                                    // in current, so first() has a value here.
                                    moveTo(current.first().x, current.first().y)
                                    current.drop(1).forEach { lineTo(it.x, it.y) }
                                }
                                current = emptyList()
                            },
                        )
                    }
            ) {
                // The drag in progress shows as dots from current, added after the taps, until it
                // ends and turns into a path.
                drawSignature(this, measurer, textStyle, paths, points + current, text, Color.Black)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The decorationBox shows a hint while the text is empty, then draws the field itself.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("${signatureEditor.id}-capture-text"),
                decorationBox = { inner -> if (text.isEmpty()) Text("Or type your name", color = MaterialTheme.colorScheme.outline); inner() },
            )
            // Clear empties the strokes, dots and text and sets cleared, which also hides the
            // saved image.
            TextButton(
                onClick = { paths.clear(); points.clear(); text = ""; cleared = true },
                modifier = Modifier.testTag("${signatureEditor.id}-capture-clear"),
            ) { Text("Clear") }
        }
        if (!hideLegalVerbiage) Text(
            "By signing, I agree that this signature stands for my own.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
        // toList hands the buttons copies rather than the live state lists. onCaptured sets the
        // editor's value with the given origin before it signals and calls onDone, so onDone sees
        // the editor already updated.
        CaptureActionButtons(
            editor = signatureEditor,
            text = text,
            paths = paths.toList(),
            cleared = cleared,
            size = size,
            measurer = measurer,
            textStyle = textStyle,
            points = points.toList(),
            url = url,
            onCancel = onDismiss,
            onCaptured = { captured ->
                signatureEditor.value(captured, origin)
                onSignal(Signal.Change(captured))
                onDone(captured)
            },
        )
    }
}
