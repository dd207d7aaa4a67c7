/*
 * Shows a device-link invite in a dialog as a 220dp QR image, a scan instruction and the link's
 * auth URL. Account-scope invites get an instruction without a code, while other invites have
 * link.code inserted into the instruction string.
 */
package app.ui.devices

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.model.DeviceLinkResponse

@Composable
internal fun ColumnScope.DeviceLinkDialogContent(startLink: DeviceLinkResponse, qrCodeBitmap: Bitmap) {
    val link = startLink
    val qr = qrCodeBitmap
    // This nested column centres the QR image and both texts horizontally, whatever alignment the
    // caller's column uses.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            bitmap = qr.asImageBitmap(),
            contentDescription = stringResource(R.string.devices_qr_desc),
            modifier = Modifier.size(220.dp),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = if (link.isAccountScopeInvite) {
                stringResource(R.string.devices_scan_account)
            } else {
                stringResource(R.string.devices_scan_or_code, link.code)
            },
        )
        // The auth URL is shown in small text for both kinds of invite.
        Text(text = link.authUrl, style = MaterialTheme.typography.bodySmall)
    }
}
