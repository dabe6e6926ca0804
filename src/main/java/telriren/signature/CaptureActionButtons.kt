package telriren.signature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import telriren.editors.signature.SignatureEditor
import kotlin.io.encoding.Base64
import telriren.utils.toByteArray

/**
 * Cancel/Submit buttons at the bottom-right of the capture surface.
 *
 * Submit renders the current drawing (strokes, points and text) into a
 * bitmap, encodes it as `data:image/png;base64,...` and hands it to
 * [onCaptured].
 *
 * Submit is enabled when there's something to commit: any new drawing,
 * OR a clear-after-existing-image action. In the latter case
 * [onCaptured] receives `null` so the host removes the existing image.
 */
@Composable
fun CaptureActionButtons(
	editor: SignatureEditor,
	text: String,
	paths: List<Path>,
	cleared: Boolean,
	size: Size?,
	measurer: TextMeasurer,
	textStyle: TextStyle,
	points: List<Offset>,
	url: String?,
	onCancel: () -> Unit,
	onCaptured: (String?) -> Unit,
) {
	Row(
		modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
		horizontalArrangement = Arrangement.End,
		verticalAlignment = Alignment.CenterVertically,
	) {
		TextButton(
			onClick = onCancel,
			modifier = Modifier.testTag("${editor.id}-capture-cancel"),
		) { Text("Cancel") }
		Spacer(modifier = Modifier.width(6.dp))
		val hasNewContent = text.isNotEmpty() || paths.isNotEmpty()
		val hasExistingContent = url != null
		// A clear only counts when there was an image to remove; clearing an empty pad leaves
		// Submit disabled.
		val userClearedContent = cleared && hasExistingContent
		val canSubmit = hasNewContent || userClearedContent
		val density = LocalDensity.current
		// The remember keys must list every value the lambda reads, or Submit would encode a stale
		// drawing; url is not read inside, so it is not a key.
		val onSubmitForEditor = remember(text, paths, cleared, onCaptured, size, density, measurer, textStyle, points) {
			{
				// An empty text string with no paths means nothing new was drawn, regardless of
				// points.
				if (text.isEmpty() && paths.isEmpty()) {
					// No new drawing — only act if the user explicitly
					// cleared an existing image. Otherwise no-op so a
					// stray Submit tap doesn't delete an image the user
					// never touched.
					if (cleared) onCaptured(null)
				} else if (size != null) {
					// Truncates to whole pixels, e.g. a 320.7 x 120.4 surface gives a 320 x 120
					// bitmap.
					val w = size.width.toInt()
					val h = size.height.toInt()
					val drawScope = CanvasDrawScope()
					val image = ImageBitmap(w, h)
					val canvas = Canvas(image)
					// Drawing into an offscreen canvas with the current density keeps dp-based
					// stroke widths matching the on-screen rendering.
					drawScope.draw(
						density, LayoutDirection.Ltr, canvas,
						Size(w.toFloat(), h.toFloat())
					) {
						drawSignature(
							drawScope = this,
							measurer = measurer,
							textStyle = textStyle,
							paths = paths,
							points = points,
							text = text,
							textColor = Color.Black,
						)
					}
					// The data URL prefix lets the host store or display the PNG directly as a
					// string.
					onCaptured("data:image/png;base64," + Base64.encode(image.toByteArray()))
				}
			}
		}
		Button(
			onClick = onSubmitForEditor,
			enabled = canSubmit,
			modifier = Modifier.testTag("${editor.id}-capture-submit"),
		) { Text("Submit") }
	}
}
