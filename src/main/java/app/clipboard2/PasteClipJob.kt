/*
 * Pastes one clip to a list of device ids and reports the outcome. run reads the clip and
 * publishes it either as a rich text bundle or as an encrypted PNG. It then waits for
 * acknowledgements, shows a toast built from the delivery state and finishes the activity. The
 * plainFallback field carries the text reader's flag from the publish step to the message step,
 * where it shapes the format suffix.
 */
package app.clipboard2

import android.content.ClipData
import android.widget.Toast
import app.auth.AppUtil
import app.clipboard3.PngImage
import app.clipboard3.TextContent
import com.foldpair.app.R
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.service.PasteToPritaBexActivity

/** Sends the pasted clip to the devices, waits for acks and reports the outcome in a toast. */
internal class PasteClipJob(
    private val activity: PasteToPritaBexActivity,
    private val clipData: ClipData,
    private val devices: ArrayList<String>,
) {
    /**
     * Only the text branch sets this, so it stays false for images.
     */
    private var plainFallback = false

    suspend fun run() {
        val repo = activity.clipboardRepository
        var sentId: Long? = null
        var readError = false

        try {
            // An IllegalArgumentException from reading or publishing is caught below. A result of
            // any type other than the two handled here publishes nothing and leaves sentId null.
            when (val readResult = AppUtil.readClipboardItem(activity, clipData)) {
                is TextContent -> {
                    // use closes the rich bundle once publishing returns or throws.
                    readResult.bundle.use { rich ->
                        plainFallback = readResult.richWasDiscarded
                        sentId = repo.publishRichBundle(rich, devices, null)
                    }
                }
                is PngImage -> {
                    val pngBytes = readResult.pngBytes
                    try {
                        // With no stored identity nothing is published and sentId stays null,
                        // which later yields the connection-failure label.
                        sentId = activity.tokenStore.getIdentity()?.let { identity ->
                            repo.publishEncrypted(
                                identity,
                                "image/png",
                                pngBytes,
                                devices,
                                null,
                                null,
                            )
                        }
                    } finally {
                        // Wipe the image bytes once they have been handed off.
                        pngBytes.fill(0)
                    }
                }
            }
        } catch (_: IllegalArgumentException) {
            // A read failure shows its own toast. Because sentId is null, the could-not-send toast
            // follows it as well.
            sentId = null
            readError = true
        }
        if (readError) {
            Toast.makeText(
                activity.applicationContext,
                R.string.paste_format_failed,
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Acks are awaited only for a published clip, with 11 attempts at a 500 ms interval;
        // otherwise deliveryState is null.
        val deliveryState = sentId?.let { id ->
            repo.publishAndAwaitAcks(id, devices, attempts = 11, intervalMs = 500)
        }

        // Example: a published clip whose state is none of Delivered, Pending or Unconfirmed falls
        // to the else branch and shows the delivery-failed label.
        val baseLabel = when {
            sentId == null -> "Could not send — check your connection"
            deliveryState != null && deliveryState.state == DeliveryStatus.Delivered ->
                "Sent to your devices"
            deliveryState != null && deliveryState.state == DeliveryStatus.Pending ->
                "Sent — delivery is still pending"
            deliveryState != null && deliveryState.state == DeliveryStatus.Unconfirmed ->
                "Sent — delivery could not be confirmed"
            else ->
                "Delivery failed — retry from Foldpair"
        }
        // The suffix is computed only for Delivered. The helpers check the recipients together
        // with plainFallback to tell whether plain text, another format, or both went out.
        val formatSuffix = if (deliveryState != null &&
            deliveryState.state == DeliveryStatus.Delivered
        ) {
            val sentPlain = ApiResponseHelpers.hasDeliveredPlainText(
                deliveryState.recipients,
                plainFallback,
            )
            val sentOther = ApiResponseHelpers.hasDeliveredOtherFormat(
                deliveryState.recipients,
                plainFallback,
            )
            when {
                sentPlain && sentOther -> activity.getString(
                    R.string.clipboard_plain_fallback_and_unconfirmed_sent,
                )
                sentPlain -> activity.getString(R.string.clipboard_plain_fallback_sent)
                sentOther -> activity.getString(R.string.clipboard_format_unconfirmed_sent)
                else -> null
            }
        } else {
            null
        }
        // baseLabel is never null, so the message always has at least one line, and a suffix also
        // makes the toast long.
        val message = listOfNotNull(baseLabel, formatSuffix).joinToString("\n")
        Toast.makeText(
            activity.applicationContext,
            message,
            if (formatSuffix != null) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
        ).show()
        // This line is reached only when no uncaught exception ends run first.
        activity.finish()
    }
}
