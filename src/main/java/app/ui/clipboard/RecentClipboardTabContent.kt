/*
 * Draws one lazy list item: a column holding, top to bottom, an error line when the contact list
 * is unavailable, the contact clip list, the clip history list and the imported drafts list. All
 * data comes from reading uiState during the call, so a state change redraws the item. Each
 * callback handed to the lists is stored in the composition and reused, being rebuilt only when
 * the view model, context or onItemClick it captures changes. The column node is opened before its
 * children and closed after the last list.
 */
package app.ui.clipboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.unit.Dp
import app.ui.components.SecureShareDrafts
import com.foldpair.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ReceiverDispatchFunction
import com.pritabex.app.data.repository.SecureShareImportKind
import com.pritabex.app.data.repository.SecureShareImportMetadata
import compose.ComposeNodeHelper
import kotlin.jvm.functions.Function3
import kotlin.reflect.KFunction

/**
 * Holds the view model and context captured by most callbacks, the click handler passed on for
 * history items, and the state whose value supplies every list.
 */
class RecentClipboardTabContent(
    private val viewModel: ClipboardViewModel,
    private val context: Context,
    private val onItemClick: (ContactClipboardOfferResponse) -> Unit,
    private val uiState: State<ClipboardUiState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips the whole item when the caller's flags show no change and the composer allows
        // skipping; the node is then left as it was.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1753387674, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2421)")
            }
            val companion = Modifier.Companion
            // Children stack from the top and align to the start edge.
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            // The composite key hash identifies this place in the composition; it is written onto
            // the node only when it differs from what is stored.
            val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier = ComposedModifierKt.materializeModifier(composer, companion)
            val nodeCompanion = ComposeUiNode.Companion
            val constructor = nodeCompanion.Constructor
            // Checks there is an applier to receive the node before creating it, and calls
            // invalidApplier otherwise.
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new node is created from the constructor; on later ones the
            // existing node is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater.constructor_impl(composer)
            // Sets the column's measure policy and the current composition locals on the node; the
            // returned setter is then used for the key hash.
            val setCompositeKeyHash = ComposeNodeHelper.setMeasurePolicyAndLocals(nodeCompanion, updater, policy, updater, currentCompositionLocalMap)
            // The hash is written when the node is new or when the remembered hash differs, so an
            // unchanged hash costs no write on later redraws.
            if (updater.inserting || updater.rememberedValue() != hashCode) {
                ComposeNodeHelper.applyCompositeKeyHash(setCompositeKeyHash, hashCode, updater, hashCode)
            }
            Updater.set_impl_2(updater, modifier, nodeCompanion.SetModifier)
            // This replace group wraps the optional error text, so the slots after it line up
            // whether or not the text is shown.
            composer.startReplaceGroup(855462267)
            val uiState = this.uiState
            if (uiState.value.contactListUnavailable) {
                val message = StringResources_androidKt.stringResource(R.string.contact_clipboard_list_unavailable, composer, 0)
                // Error text is drawn in the theme's error color, padded 16 dp sideways and 8 dp
                // vertically.
                val errorColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getError_0d7_KjU()
                TextKt.Text__4IGK_g(
                    message,
                    PaddingKt.padding_VpY3zN4(companion, Dp.constructor_impl(16f), Dp.constructor_impl(8f)),
                    errorColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    48, 0, 131064
                )
            }
            composer.endReplaceGroup()
            // Each field read goes through uiState.value, so this composition is registered as a
            // reader and redraws when the state changes.
            val contactClips = uiState.value.contactClips
            val contactClipsLoading = uiState.value.contactClipsLoading
            val pendingClipIds = uiState.value.pendingClipIds
            val copiedClipIds = uiState.value.copiedClipIds
            val savedClipIds = uiState.value.savedClipIds
            val expandedClipIds = uiState.value.expandedClipIds
            val dismissedClipIds = uiState.value.dismissedClipIds
            composer.startReplaceGroup(855495382)
            val viewModel = this.viewModel
            val viewModelChanged = composer.changedInstance(viewModel)
            val context = this.context
            val openInvalid = viewModelChanged or composer.changedInstance(context)
            // Returns what was stored at this position last time, or Composer.Empty on the first
            // pass.
            var onOpenContactClip = composer.rememberedValue()
            // A new action is built only on the first pass or when the view model or context
            // instance changed; otherwise the stored one is reused, so the list receives the same
            // callback object across redraws.
            if (openInvalid || onOpenContactClip === Composer.Empty) {
                onOpenContactClip = ClipboardContextAction(1, context, viewModel)
                composer.updateRememberedValue(onOpenContactClip)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(855499413)
            val saveInvalid = composer.changedInstance(viewModel) or composer.changedInstance(context)
            var onSaveContactClip = composer.rememberedValue()
            if (saveInvalid || onSaveContactClip === Composer.Empty) {
                onSaveContactClip = ClipboardContextAction(2, context, viewModel)
                composer.updateRememberedValue(onSaveContactClip)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(855503447)
            // This callback captures only the view model, so a change of context alone keeps the
            // stored one.
            val dismissInvalid = composer.changedInstance(viewModel)
            var onDismissContactClip = composer.rememberedValue()
            if (dismissInvalid || onDismissContactClip === Composer.Empty) {
                onDismissContactClip = ClipboardAction(viewModel, 2)
                composer.updateRememberedValue(onDismissContactClip)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(855507337)
            val refreshInvalid = composer.changedInstance(viewModel)
            var onRefreshContactClip = composer.rememberedValue()
            if (refreshInvalid || onRefreshContactClip === Composer.Empty) {
                onRefreshContactClip = ClipboardAction(viewModel, 3)
                composer.updateRememberedValue(onRefreshContactClip)
            }
            composer.endReplaceGroup()
            // The same 16 dp horizontal and 8 dp vertical padding is applied to all three lists
            // below.
            val horizontalPadding = 16f
            val horizontalPaddingDp = Dp.constructor_impl(horizontalPadding)
            val verticalPadding = 8f
            // Receives the contact clips, their loading flag, five id collections and the four
            // stored callbacks in the order the list expects.
            ClipboardSections.ContactClipList(
                contactClips, contactClipsLoading, pendingClipIds, copiedClipIds, savedClipIds, expandedClipIds, dismissedClipIds,
                onOpenContactClip as Function1<Any?, Unit>,
                onSaveContactClip as Function1<Any?, Unit>,
                onDismissContactClip as Function1<Any?, Unit>,
                onRefreshContactClip as Function1<Any?, Unit>,
                PaddingKt.padding_VpY3zN4(companion, horizontalPaddingDp, Dp.constructor_impl(verticalPadding)), composer, 0, 48
            )
            val clipHistory = uiState.value.clipHistory
            val historyRecipients = uiState.value.historyRecipients
            composer.startReplaceGroup(855520195)
            val copyInvalid = composer.changedInstance(viewModel) or composer.changedInstance(context)
            var onCopyHistoryItem = composer.rememberedValue()
            if (copyInvalid || onCopyHistoryItem === Composer.Empty) {
                onCopyHistoryItem = ClipboardContextAction(3, context, viewModel)
                composer.updateRememberedValue(onCopyHistoryItem)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(855523436)
            val onItemClick = this.onItemClick
            // Uses changed, which compares by equality, rather than changedInstance, which
            // compares by identity, for the caller's click handler.
            val clickChanged = composer.changed(onItemClick)
            var onSelectHistoryItem = composer.rememberedValue()
            if (clickChanged || onSelectHistoryItem === Composer.Empty) {
                // Wraps onItemClick for the history list; it is rebuilt only when onItemClick
                // itself changes, not when the view model does.
                onSelectHistoryItem = androidx.compose.runtime.snapshots.b_2(onItemClick, 1)
                composer.updateRememberedValue(onSelectHistoryItem)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(855528939)
            val removeInvalid = composer.changedInstance(viewModel)
            var onRemoveHistoryItem = composer.rememberedValue()
            if (removeInvalid || onRemoveHistoryItem === Composer.Empty) {
                onRemoveHistoryItem = ClipboardAction(viewModel, 4)
                composer.updateRememberedValue(onRemoveHistoryItem)
            }
            composer.endReplaceGroup()
            // History entries and their recipients come from the state read just above, with the
            // copy, select and remove callbacks stored in the three groups before it.
            ClipboardSections.ClipHistoryList(
                clipHistory, historyRecipients,
                onCopyHistoryItem as Function1<Any?, Unit>,
                onSelectHistoryItem as Function1<Any?, Unit>,
                onRemoveHistoryItem as Function1<Any?, Unit>,
                PaddingKt.padding_VpY3zN4(companion, Dp.constructor_impl(horizontalPadding), Dp.constructor_impl(verticalPadding)), composer,
                196608
            )
            // Only text and image imports are listed here.
            val importable = ArrayList<SecureShareImportMetadata>()
            for (metadata in uiState.value.secureShareImports) {
                // For imports of kinds Text, some other kind, then Image, the list keeps the first
                // and third in their original order.
                if (metadata.kind != SecureShareImportKind.Text && metadata.kind != SecureShareImportKind.Image) {
                    continue
                }
                importable.add(metadata)
            }
            composer.startReplaceGroup(855544586)
            val importInvalid = composer.changedInstance(viewModel)
            var onOpenImport = composer.rememberedValue()
            if (importInvalid || onOpenImport === Composer.Empty) {
                onOpenImport = ReceiverDispatchFunction(viewModel, 5)
                composer.updateRememberedValue(onOpenImport)
            }
            // The stored value must be a KFunction or this cast throws; it is then passed on as a
            // one-argument function.
            val importFunction = onOpenImport as KFunction<*>
            composer.endReplaceGroup()
            SecureShareDrafts.ImportedDraftsList(
                importable, importFunction as Function1<Any?, Unit>,
                PaddingKt.padding_VpY3zN4(Modifier.Companion, Dp.constructor_impl(horizontalPadding), Dp.constructor_impl(verticalPadding)),
                composer, 384
            )
            // Closes the column node opened before the children; every child emitted above belongs
            // to it.
            composer.endNode()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
