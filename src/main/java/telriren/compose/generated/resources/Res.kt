// What Compose's resource generator would write for this library; no generator runs under Maven.
@file:OptIn(InternalResourceApi::class)

package telriren.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object drawable
}

/**
 * This is built once on first use. The path must match where the image sits in the resources.
 */
val Res.drawable.signature: DrawableResource by lazy {
    DrawableResource(
        "drawable:signature",
        setOf(ResourceItem(setOf(), "composeResources/telriren.compose.generated.resources/drawable/signature.png", -1, -1)),
    )
}
