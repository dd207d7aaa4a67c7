package app.ui.savedclips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode

import com.pritabex.app.data.db.SavedClip

import app.ui.clipboard.StateSetterAction

import compose.ComposeNodeHelper

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Row body for one saved clip: an open button plus an overflow menu whose items receive every
 * callback and the menu state.
 */
class SavedClipItemBody(
    val clip: SavedClip,
    val label: String?,
    val onOpen: () -> Unit,
    val menuExpanded: MutableState<Boolean>,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onShare: () -> Unit,
    val onPin: () -> Unit,
    val onDuplicate: () -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // Skip only when the caller reports no changed inputs and the composer allows it; the
        // previous output is kept.
        if ((flags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-789530928, flags, -1, "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous> (SavedClipsTab.kt:531)")
            // Row node holding the open button and the overflow menu
            val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.start, Alignment.Companion.top, composer, 0)
            val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val rowLocals = composer.currentCompositionLocalMap
            val rowModifier = ComposedModifierKt.materializeModifier(composer, Modifier.Companion)
            val rowConstructor = ComposeUiNode.Companion.constructor
            // Emitting a layout node needs an applier; without one this call fails instead of
            // building a detached node.
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            // The first composition creates the Row node; recompositions reuse the existing one.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(rowConstructor)
            } else {
                composer.useNode()
            }
            val rowUpdater = Updater.constructor_impl(composer)
            val setRowKeyHash = ComposeNodeHelper.applyPolicyAndLocals(ComposeUiNode.Companion, rowUpdater, rowPolicy, rowUpdater, rowLocals)
            // The key hash is written on insert or when it differs from the remembered one, which
            // skips a redundant write on each recomposition.
            if (rowUpdater.inserting || rowUpdater.rememberedValue() != rowKeyHash) {
                ComposeNodeHelper.applyKeyHash(setRowKeyHash, rowKeyHash, rowUpdater, rowKeyHash)
            }
            Updater.set_impl(rowUpdater, rowModifier, ComposeUiNode.Companion.setModifier)
            IconButtonKt.IconButton(
                onOpen, null, false, null, null,
                ComposableLambdaKt.rememberComposableLambda(
                    202059473, true,
                    CopyActionIconLambda((!clip.isProtected || label != null)),
                    composer, 54
                ), composer, 196608, 30
            )
            // Box node anchoring the dropdown menu
            val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(
                Alignment.Companion.topStart,
                false
            )
            val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val boxLocals = composer.currentCompositionLocalMap
            val boxModifier = ComposedModifierKt.materializeModifier(composer, Modifier.Companion)
            val boxConstructor = ComposeUiNode.Companion.constructor
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            // Same emission order as the Row: the node is created or reused, then policy, locals,
            // key hash and modifier are applied.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(boxConstructor)
            } else {
                composer.useNode()
            }
            val boxUpdater = Updater.constructor_impl(composer)
            val setBoxKeyHash = ComposeNodeHelper.applyPolicyAndLocals(ComposeUiNode.Companion, boxUpdater, boxPolicy, boxUpdater, boxLocals)
            if (boxUpdater.inserting || boxUpdater.rememberedValue() != boxKeyHash) {
                ComposeNodeHelper.applyKeyHash(setBoxKeyHash, boxKeyHash, boxUpdater, boxKeyHash)
            }
            Updater.set_impl(boxUpdater, boxModifier, ComposeUiNode.Companion.setModifier)
            // Each remembered action sits in its own keyed group so the two slots never swap. The
            // action is built on first composition only and reused after, even if menuExpanded is
            // a different instance later.
            composer.startReplaceGroup(1444793058)
            var openMenuAction = composer.rememberedValue()
            if (openMenuAction === Composer.Companion.Empty) {
                openMenuAction = StateSetterAction(
                    menuExpanded,
                    28
                )
                composer.updateRememberedValue(openMenuAction)
            }
            composer.endReplaceGroup()
            IconButtonKt.IconButton(
                openMenuAction as Function0<Unit>, null, false, null, null,
                SavedClipsComposables.composableLambda5, composer, 196614, 30
            )
            // Reading the state here ties this body to it, so toggling menuExpanded recomposes and
            // opens or closes the menu.
            val expanded = menuExpanded.value
            composer.startReplaceGroup(1444800387)
            var dismissMenuAction = composer.rememberedValue()
            if (dismissMenuAction === Composer.Companion.Empty) {
                dismissMenuAction = StateSetterAction(
                    menuExpanded,
                    29
                )
                composer.updateRememberedValue(dismissMenuAction)
            }
            composer.endReplaceGroup()
            AndroidMenu_androidKt.DropdownMenu_IlH_yew(
                expanded,
                dismissMenuAction as Function0<Unit>,
                null,
                0,
                null,
                null,
                null,
                0,
                0.0f,
                0.0f,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    -66314657, true,
                    SavedClipMenuItems(
                        clip, label, onEdit, onDelete, onShare, onPin, onDuplicate,
                        menuExpanded
                    ),
                    composer, 54
                ), composer, 48, 48, 2044
            )
            if (androidx.compose.foundation.text.modifiers.e_2.A(composer)) traceEventEnd()
        }
    }
}
