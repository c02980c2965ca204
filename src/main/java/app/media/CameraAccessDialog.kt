/*
 * Shows an alert about camera access being off; the Settings button calls onConfirmation, while
 * the Ok button and dismissing outside the dialog both call onDismissRequest.
 */
package app.media

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun CameraAccessDialog(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    isGranted: Boolean,
    shouldShowDialog: Boolean,
) {
    val dialogTitle = "Camera Access Not Enabled"
    val dialogText = "To continue, please go to the Settings app and enable it."
    val confirmButtonText = "Settings"
    val dismissButtonText = "Ok"
    // The dialog appears only when access is not granted and the caller asks for it; if isGranted
    // is true, nothing is emitted whatever shouldShowDialog says.
    if (!isGranted && shouldShowDialog) {
        AlertDialog(
            onDismissRequest = { onDismissRequest() },
            confirmButton = {
                TextButton(onClick = { onConfirmation() }) {
                    Text(confirmButtonText)
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismissRequest() }) {
                    Text(dismissButtonText)
                }
            },
            title = { Text(dialogTitle) },
            text = { Text(dialogText) }
        )
    }
}
