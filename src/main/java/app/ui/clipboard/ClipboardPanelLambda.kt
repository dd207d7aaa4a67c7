/*
 * Packs three composable bodies behind one Function2, and kind picks which one runs on each
 * invoke. Kind 0, always set by the four-argument constructor, draws the clipboard send actions
 * from a ClipboardUiState, with callbacks bound to a context and a view model. Kind 1 wraps the
 * upgrade dialog body, and any other kind wraps the clip editor body. The generic constructor
 * stores first, second and state untyped, and invoke casts them back, so the arguments must fit
 * the kind given or the cast throws.
 */
package app.ui.clipboard

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ui.components.DialogComponents
import app.ui.components.ProUpgradeDialogBody
import app.ui.savedclips.ClipEditorBody
import app.ui.savedclips.ClipEditorState
import com.foldpair.app.R
import com.google.crypto.tink.shaded.protobuf.w0_2

class ClipboardPanelLambda : Function2<Composer, Int, Unit> {
    /**
     * Branch selector read on every invoke: 0 is send actions, 1 is the upgrade dialog, and any
     * other value is the clip editor.
     */
    private val kind: Int
    private val enabled: Boolean
    /**
     * The meaning of these untyped slots depends on kind: Context and view model for 0, token and
     * product id strings for 1, and draft and change callback for the rest.
     */
    private val first: Any?
    private val second: Any?
    private val state: State<*>

    constructor(first: Any?, enabled: Boolean, second: Any?, state: MutableState<*>, kind: Int) {
        this.kind = kind
        this.first = first
        this.enabled = enabled
        this.second = second
        this.state = state
    }

    constructor(enabled: Boolean, context: Context, viewModel: ClipboardViewModel, state: State<ClipboardUiState>) {
        this.kind = 0
        this.enabled = enabled
        this.first = context
        this.second = viewModel
        this.state = state
    }

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                val enabled = enabled
                val context = first as Context
                val viewModel = second as ClipboardViewModel
                @Suppress("UNCHECKED_CAST")
                val uiState = state as State<ClipboardUiState>
                // The body runs unless the low two bits of changed equal 2 while the composer is
                // skipping; in that case skipToGroupEnd keeps the earlier output.
                if (changed and 3 != 2 || !composer.skipping) {
                    if (isTraceInProgress()) traceEventStart(-1868218907, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous> (ClipboardScreen.kt:2359)")
                    // Send actions are drawn only while enabled is false; when it is true this
                    // branch emits nothing besides trace events.
                    if (!enabled) {
                        val busy = isBusy(uiState.value)
                        val current = uiState.value
                        // Publishing or contact transfer alone is enough to put the actions in
                        // their sending state.
                        val sending = current.isPublishing || current.isContactTransferring
                        val statusText: String?
                        if (uiState.value.isPreparingImage) {
                            statusText = w0_2.l(composer, -1096649436, R.string.transfer_actions_preparing_image, composer, 0)
                        } else if (uiState.value.isPreparingRecipients) {
                            statusText = w0_2.l(composer, -1096645820, R.string.transfer_actions_loading_devices, composer, 0)
                        } else {
                            // The null case still opens and closes an empty group, so this branch
                            // also leaves a group of its own.
                            composer.startReplaceGroup(363805586)
                            composer.endReplaceGroup()
                            statusText = null
                        }
                        composer.startReplaceGroup(-1096640950)
                        // The callback is rebuilt only when the context or view model instance
                        // changes, or when nothing is remembered yet (Composer.Empty); otherwise
                        // the same lambda is reused across recompositions.
                        val sendTextInvalid = composer.changedInstance(context) or composer.changedInstance(viewModel)
                        var sendText = composer.rememberedValue()
                        if (sendTextInvalid || sendText == Composer.Empty) {
                            sendText = ClipboardSendCallback(0, context, viewModel)
                            composer.updateRememberedValue(sendText)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onSendText = sendText as Function0<Unit>
                        composer.endReplaceGroup()
                        // This follows the same remember pattern under its own group key, building
                        // callback kind 1 for images instead of kind 0.
                        composer.startReplaceGroup(-1096632540)
                        val sendImageInvalid = composer.changedInstance(context) or composer.changedInstance(viewModel)
                        var sendImage = composer.rememberedValue()
                        if (sendImageInvalid || sendImage == Composer.Empty) {
                            sendImage = ClipboardSendCallback(1, context, viewModel)
                            composer.updateRememberedValue(sendImage)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onSendImage = sendImage as Function0<Unit>
                        composer.endReplaceGroup()
                        ClipboardSendActions(busy, onSendText, onSendImage, sending, null, statusText, composer, 0)
                    }
                    if (isTraceInProgress()) traceEventEnd()
                } else composer.skipToGroupEnd()
            }

            1 -> {
                val enabled = enabled
                val token = first as String
                val productId = second as String
                @Suppress("UNCHECKED_CAST")
                val message = state as MutableState<String>
                if (changed and 3 != 2 || !composer.skipping) {
                    if (isTraceInProgress()) traceEventStart(822614869, changed, -1, "com.pritabex.app.ui.components.ProUpgradeDialog.<anonymous> (ProUpgradeDialog.kt:95)")
                    // The body lambda is remembered under a fixed key, so the dialog body keeps
                    // its identity across recompositions while it reads the token, enabled flag,
                    // product id and message state.
                    DialogComponents.DialogScrollBody(
                        content = rememberComposableLambda(-1361800032, true, ProUpgradeDialogBody(token, enabled, productId, message), composer, 54),
                        composer = composer,
                        changed = 48
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else composer.skipToGroupEnd()
            }

            else -> {
                val draft = first as ClipEditorState
                @Suppress("UNCHECKED_CAST")
                val onChange = second as Function1<ClipEditorState, Unit>
                @Suppress("UNCHECKED_CAST")
                val typePickerExpanded = state as MutableState<Boolean>
                val enabled = enabled
                if (changed and 3 != 2 || !composer.skipping) {
                    if (isTraceInProgress()) traceEventStart(-1241322295, changed, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous> (SavedClipsTab.kt:616)")
                    // This uses the same scroll body as kind 1 but sets footerHeavy; the editor
                    // gets the draft, enabled flag, change callback and type-picker expanded
                    // state.
                    DialogComponents.DialogScrollBody(
                        footerHeavy = true,
                        content = rememberComposableLambda(-1427811234, true, ClipEditorBody(draft, enabled, onChange, typePickerExpanded), composer, 54),
                        composer = composer,
                        changed = 54
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else composer.skipToGroupEnd()
            }
        }
    }
}
