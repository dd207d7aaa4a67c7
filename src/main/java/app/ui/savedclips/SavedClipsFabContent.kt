package app.ui.savedclips

import androidx.compose.material3.FloatingActionButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import app.ui.clipboard.ClipDetailLambda

import app.ui.remotefiles.BackgroundTaskRunnable

import com.foldpair.app.R
import com.pritabex.app.data.repository.SemanticsActionMapper

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Extended FAB content for creating a new saved clip.
 */
class SavedClipsFabContent(val viewModel: SavedClipsViewModel) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        if ((flags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-1347198642, flags, -1, "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous> (SavedClipsTab.kt:366)")
            val fabLabel = StringResources_androidKt.stringResource(R.string.saved_new_clip_fab, composer, 0)
            // The fixed tag lets UI tests find the button whatever language the label is in.
            val taggedModifier = TestTagKt.testTag(Modifier.Companion, "saved_new_clip_fab")
            composer.startReplaceGroup(306813573)
            val labelChanged = composer.changed(fabLabel)
            var semanticsBlock = composer.rememberedValue()
            // The semantics block captures the label, so it is rebuilt when the string changes,
            // for example after a locale switch. Otherwise the remembered block is reused.
            if (labelChanged || semanticsBlock === Composer.Companion.Empty) {
                semanticsBlock = SemanticsActionMapper(
                    fabLabel,
                    10
                )
                composer.updateRememberedValue(semanticsBlock)
            }
            composer.endReplaceGroup()
            val fabModifier =
                SemanticsModifierKt.semantics(
                    taggedModifier,
                    false,
                    semanticsBlock as Function1<SemanticsPropertyReceiver, Unit>
                )
            val lambda =
                ComposableLambdaKt.rememberComposableLambda(
                    -21732038, true,
                    ClipDetailLambda(fabLabel, 7),
                    composer, 54
                )
            val lambda2 = SavedClipsComposables.composableLambda1
            composer.startReplaceGroup(306804951)
            val viewModelChanged = composer.changedInstance(viewModel)
            var onClick =
                composer.rememberedValue()
            // changedInstance compares by identity, so the click action is rebuilt only when a
            // different view model object arrives.
            if (viewModelChanged || onClick === Composer.Companion.Empty) {
                onClick = BackgroundTaskRunnable(
                    viewModel,
                    1
                )
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            FloatingActionButtonKt.ExtendedFloatingActionButton_ElI5_7k(
                lambda as Function2<Composer?, Int, Unit>, lambda2 as Function2<Composer?, Int, Unit>,
                onClick as Function0<Unit>, fabModifier, false, null, 0, 0, null, null, composer, 54, 1008
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
