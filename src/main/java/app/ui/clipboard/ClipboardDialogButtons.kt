/*
 * Lays out the clipboard dialog's buttons in a row; copy and save always appear, and each click is
 * passed straight to the caller's callback.
 */
package app.ui.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

@Composable
fun ClipboardDialogButtons(
    onCopy: () -> Unit,
    onSave: () -> Unit,
    imageBitmap: Bitmap?,
    onCopyImage: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        TextButton(onClick = onCopy) { Text(stringResource(R.string.btn_copy)) }
        TextButton(onClick = onSave) { Text(stringResource(R.string.button_save)) }
        // The image-copy button appears only when a bitmap is passed; the bitmap is only tested
        // for null here, never drawn.
        if (imageBitmap != null) {
            TextButton(onClick = onCopyImage) { Text(stringResource(R.string.btn_copy_image)) }
        }
    }
}
