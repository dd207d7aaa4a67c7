/*
 * Supplies six small composable bodies through one Function3, with slotId choosing which body runs
 * and target carrying the value that body reads. Slots 0, 1, 2 and 4 each draw one Text whose
 * string comes from a resource chosen by the target. Slot 3 draws an outbox detail body, and every
 * other slotId draws two settings list items split by a divider. Each branch first checks whether
 * its group may be skipped, and otherwise wraps its drawing in trace start and end calls that run
 * only while tracing is on.
 */
package app.ui.clipboard

import androidx.compose.material3.ListItemKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.StringResources_androidKt
import app.ui.components.Dividers
import app.ui.files.OutboxDialogs
import app.ui.settings.SettingsComposables
import app.ui.settings.SettingsTrailingContent
import app.ui.settings.SettingsViewModel
import com.foldpair.app.R
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.repository.DeviceItem
import com.pritabex.app.data.repository.DeliveryStatus
import kotlin.jvm.functions.Function3

/**
 * The type target must have depends on slotId: a DeliveryStatus for 0, a ClipboardOfferAction for
 * 1, a DeviceItem for 2, an OutboxItem for 3, a SavedClip for 4 and a SettingsViewModel otherwise;
 * any other pairing throws a ClassCastException at the cast.
 */
class ComposeSlotLambda(
    private val target: Any?,
    private val slotId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The scope argument is never read; composerArg must be a Composer and changedArg a Number
     * whose int value holds the caller's change flags. Every branch returns Unit.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        when (this.slotId) {
            0 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                // When the flags show no input changed and the composer allows skipping, the
                // stored output is kept and nothing is redrawn, so the target is not even read.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Guarded by the same check as the matching end call below, so a start is only
                    // emitted while tracing is on.
                    if (isTraceInProgress()) {
                        traceEventStart(-1114527939, changed, -1, "com.pritabex.app.ui.clipboard.ClipboardRecipientDialog.<anonymous>.<anonymous> (ClipboardScreen.kt:3225)")
                    }
                    TextKt.Text__4IGK_g(
                        StringResources_androidKt.stringResource(
                            if ((this.target as DeliveryStatus) === DeliveryStatus.Idle) R.string.clipboard_cancel else R.string.clipboard_close,
                            composer, 0
                        ),
                        null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }

            1 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(450101867, changed, -1, "com.pritabex.app.ui.clipboard.ContactClipboardOffersCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2792)")
                    }
                    TextKt.Text__4IGK_g(
                        StringResources_androidKt.stringResource((this.target as ClipboardOfferAction).copyLabelRes, composer, 0),
                        null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }

            2 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(1840293011, changed, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous>.<anonymous> (DevicesScreen.kt:378)")
                    }
                    val groupKey: Int
                    val labelRes: Int
                    // A DeviceItem with no expiresAt gets the dismiss-expired label and the first
                    // group key; one with any expiresAt value gets the done label and the second
                    // key. Both values go together into the call below.
                    if ((this.target as DeviceItem).expiresAt == null) {
                        groupKey = 1377678955
                        labelRes = R.string.devices_dismiss_expired
                    } else {
                        groupKey = 1377680672
                        labelRes = R.string.devices_done
                    }
                    TextKt.Text__4IGK_g(
                        com.google.crypto.tink.shaded.protobuf.w0_2.l(composer, groupKey, labelRes, composer, 0),
                        null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }

            3 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(1989872704, changed, -1, "com.pritabex.app.ui.files.OutboxDetailDialog.<anonymous>.<anonymous> (FilesScreen.kt:2881)")
                    }
                    // The whole body is drawn by OutboxDetailBody from the OutboxItem; this slot
                    // adds only the skip check and tracing around it.
                    OutboxDialogs.OutboxDetailBody(this.target as OutboxItem, composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }

            4 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(314378670, changed, -1, "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:449)")
                    }
                    TextKt.Text__4IGK_g(
                        StringResources_androidKt.stringResource(
                            R.string.saved_delete_confirmation,
                            arrayOf<Any?>((this.target as SavedClip).title),
                            composer,
                            0
                        ),
                        null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }

            else -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                // Unlike the other slots, this cast runs before the skip check, so it happens on
                // every call, including skipped ones.
                val settings = this.target as SettingsViewModel
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-2113118951, changed, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1958)")
                    }
                    // The first settings row takes its headline, supporting text and leading
                    // content from fixed SettingsComposables values, and its trailing content is a
                    // remembered composable lambda built from SettingsTrailingContent over the
                    // same view model with the value 7.
                    ListItemKt.ListItem_HXNGIdc(
                        SettingsComposables.firstItemHeadline,
                        null,
                        null,
                        SettingsComposables.firstItemSupporting,
                        SettingsComposables.firstItemLeading,
                        ComposableLambdaKt.rememberComposableLambda(-1561049962, true, SettingsTrailingContent(settings, 7), composer, 54),
                        null,
                        0.0f,
                        0.0f,
                        composer, 224262, 454
                    )
                    // Sits between the two rows, so the rows and divider are always emitted in
                    // this fixed order.
                    Dividers.SectionDivider(null, composer, 0)
                    // The second row repeats the first with its own SettingsComposables values and
                    // a SettingsTrailingContent built with 8 instead of 7.
                    ListItemKt.ListItem_HXNGIdc(
                        SettingsComposables.secondItemHeadline,
                        null,
                        null,
                        SettingsComposables.secondItemSupporting,
                        SettingsComposables.secondItemLeading,
                        ComposableLambdaKt.rememberComposableLambda(-576194433, true, SettingsTrailingContent(settings, 8), composer, 54),
                        null,
                        0.0f,
                        0.0f,
                        composer, 224262, 454
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return Unit
            }
        }
    }
}
