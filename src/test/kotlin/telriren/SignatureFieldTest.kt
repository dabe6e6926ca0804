/*
 * Tests the signature field's preview-and-capture flow. Tapping the preview opens a capture pad,
 * touch input draws strokes on it, and submit writes the pad into the editor as a PNG data URL.
 * Each test collects the component's signals in order, so it can assert the exact Focus, Change
 * and Blur sequence.
 */
package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlin.io.encoding.Base64
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.Component
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.signature.JoySignatureComponent
import telriren.utils.toByteArray

class SignatureFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val signals = mutableListOf<Signal<String>>()
    /**
     * This is Compose state, so reassigning it after show() recomposes the field in the new mode.
     */
    private var mode by mutableStateOf(Mode.fill)
    /**
     * A blank 8x8 bitmap encoded as a data URL gives tests an already saved signature without
     * drawing one.
     */
    private val saved = "data:image/png;base64," + Base64.encode(ImageBitmap(8, 8).toByteArray())

    private fun show(editor: SignatureEditor) = rule.setContent {
        MaterialTheme {
            JoySignatureComponent(
                editor, mode = mode, hideLegalVerbiage = false, origin = Origin.Form, position = null,
                decoratorConfig = DecoratorConfig(), onSignal = { signals += it },
            )
        }
    }

    @Test
    fun drawingAndSubmittingStoresThePadAsPng() {
        val editor = SignatureEditor(Component("sig", "Signature"))
        show(editor)
        rule.onNodeWithText("Empty", useUnmergedTree = true).assertExists()
        rule.onNodeWithTag("sig-preview-body").performClick()
        val pad = rule.onNodeWithTag("sig-capture-pad", useUnmergedTree = true)
        // The pad's pixel size is read before drawing, so the decoded PNG's dimensions can be
        // compared with it.
        val size = pad.fetchSemanticsNode().size
        // The swipe runs across the vertical middle, 10px in from each edge. So at least one pixel
        // on the image's middle row must end up non-transparent.
        pad.performTouchInput { swipe(centerLeft.copy(x = 10f), centerRight.copy(x = width - 10f)) }
        rule.onNodeWithTag("sig-capture-submit").performClick()

        val url = editor.state.value.data!!
        assertTrue(url.startsWith("data:image/png;base64,"))
        assertEquals(listOf(Signal.Focus, Signal.Change(url), Signal.Blur(url)), signals)
        val image = Image.makeFromEncoded(Base64.decode(url.substringAfter(",")))
        // The submitted image has the pad's on-screen pixel size.
        assertEquals(listOf(size.width, size.height), listOf(image.width, image.height))
        val pixels = image.toComposeImageBitmap().toPixelMap()
        assertTrue((0 until image.width).any { pixels[it, image.height / 2].alpha > 0f })
        rule.onNodeWithTag("sig-preview-body").assertContentDescriptionEquals("signature preview")
    }

    @Test
    fun submitIsOffUntilSomethingIsDrawnAndReadOnlyOpensNothing() {
        val editor = SignatureEditor(Component("sig", "Signature"), initial = saved)
        mode = Mode.readonly
        show(editor)
        rule.onNodeWithTag("sig-preview-body").performClick()
        // In read-only mode the preview can still be tapped, but no capture pad opens.
        rule.onNodeWithTag("sig-capture-pad").assertDoesNotExist()

        mode = Mode.fill
        rule.onNodeWithTag("sig-preview-body").performClick()
        // Opening the pad on a saved signature emits only Focus. Submit stays disabled until
        // something is drawn, so clicking it keeps the saved data and sends no Change or Blur.
        rule.onNodeWithTag("sig-capture-submit").assertIsNotEnabled().performClick()
        assertEquals(saved, editor.state.value.data)
        assertEquals(listOf(Signal.Focus), signals)
    }

    @Test
    fun clearingASavedSignatureAndSubmittingEmptiesTheField() {
        val editor = SignatureEditor(Component("sig", "Signature"), initial = saved)
        show(editor)
        rule.onNodeWithTag("sig-preview-body").performClick()
        rule.onNodeWithTag("sig-capture-clear").performClick()
        // Clear makes submit usable. Submitting the cleared pad stores null, not an encoded blank
        // image, and sends Change and Blur with null.
        rule.onNodeWithTag("sig-capture-submit").performClick()

        assertNull(editor.state.value.data)
        assertEquals(listOf(Signal.Focus, Signal.Change(null), Signal.Blur(null)), signals)
        // The preview's description follows the stored value, so it switches to the empty wording.
        rule.onNodeWithTag("sig-preview-body").assertContentDescriptionEquals("empty signature")
    }
}
