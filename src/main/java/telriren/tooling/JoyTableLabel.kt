/*
 * Builds the label for a table-type component editor by handing the editor's id, title, required
 * flag and decorators (passed through watchAsState) to JoyFieldLabel, with the validity result as
 * its error. The leading slot holds the editor's tip when there is one, then a "View" button that
 * calls onClick. How many decorators show is capped by the config's visibleLimitInFields.
 */
package telriren.tooling

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.Decorator
import telriren.DecoratorConfig
import telriren.R
import telriren.editors.components.ComponentEditor
import telriren.tools.validation.ComponentValidity

@Composable
internal fun JoyTableLabel(
    editor: ComponentEditor,
    validity: ComponentValidity?,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
    onClick: () -> Unit
) {
    // The validity is passed unchanged as the error, so a null validity reaches JoyFieldLabel as
    // null.
    JoyFieldLabel(
        identifier = editor.id,
        title = editor.title,
        error = validity,
        fieldRequired = editor.required,
        decorators = editor.decorators.watchAsState(),
        onDecoratorClick = onDecoratorClick,
        leadingItem = {
            editor.tip?.let {
                // The tip comes before the button and is drawn only when editor.tip is non-null;
                // otherwise the slot starts with the button.
                JoyTip(tip = it, id = editor.id)
            }

            JoyIconButton(
                onClick = onClick,
                modifier = Modifier,
                shape = RoundedCornerShape(8.dp),
                content = {
                    Icon(
                        painterResource(R.drawable.ic_view),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp),
                        contentDescription = "table view"
                    )
                    Text("View", Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelMedium)
                }
            )

        },
        decoratorLimit = decoratorConfig.visibleLimitInFields,
    )
}
