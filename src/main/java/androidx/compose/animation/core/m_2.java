/*
 * Bundles two captured objects, an integer mask and a selector into a single two-argument
 * function, so one class serves fourteen different callbacks that receive a Composer and a boxed
 * Integer. invoke switches on b, casts d and e to the types its branch needs, and calls the
 * matching function. Branches 0 to 7 pass the incoming Integer on together with c and return the
 * callee's result. Branches 8 and above drop that Integer, pass c with its lowest bit set through
 * updateChangedFlags, and return Unit. The array constructor exists only for branch 7 and fixes
 * the selector itself.
 */
package androidx.compose.animation.core;

import androidx.compose.foundation.CanvasKt;
import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalContext;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.ComposableLambdaNImpl;
import androidx.compose.ui.Modifier;

import app.ui.components.AppComponents;

import app.ui.files.FilesScreenKt;

import app.ui.remotefiles.RemoteBrowseViewModel;
import app.ui.remotefiles.RemoteFilesComposables;

import app.ui.savedclips.SavedClipsViewModel;
import app.ui.savedclips.SavedClipsTabKt;

import app.ui.settings.SettingsScreenKt;
import app.ui.settings.SettingsViewModel;

import com.pritabex.app.data.db.OutboxItem;

import app.ui.adaptive.AdaptiveScaffoldState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class m_2 implements Function2 {

    /**
     * Selector: 0 to 12 pick specific calls, any other value reaches the default branch, and the
     * array constructor always stores 7.
     */
    public final int b;
    /**
     * First captured value, cast per branch; for selector 7 it is the Object[] of arguments.
     */
    public final Object d;
    /**
     * Second captured value, cast per branch; in branch 6 it is passed on with no cast at all.
     */
    public final Object e;
    /**
     * Mask saved at construction; it is forwarded unchanged for branches 0 to 7, and as c | 1
     * through updateChangedFlags for the rest.
     */
    public final int c;

    public m_2(Object owner, Object second, int changed, int classId) {
        this.b = classId;
        this.d = owner;
        this.e = second;
        this.c = changed;
    }

    /**
     * Dedicated to branch 7: it takes the mask before the lambda, the reverse of the general
     * constructor's order, and stores them in c and e.
     */
    public m_2(Object[] objArr, int changed, ComposableLambdaNImpl composableLambda) {
        this.b = 7;
        this.d = objArr;
        this.c = changed;
        this.e = composableLambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.b) {
            case 0:
                return Transition.b((Transition) this.d, this.e, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                Modifier modifier = (Modifier) this.d;
                Function1 function1 = (Function1) this.e;
                Composer composer = (Composer) obj;
                int intValue = ((Integer) obj2).intValue();
                return CanvasKt.b(modifier, function1, this.c, composer, intValue);
            case 2:
                return ContextMenuScope.a((ContextMenuScope) this.d, (ContextMenuColors) this.e, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 3:
                // Branches 3 to 5 share one shape: d is a single ProvidedValue, an array of them,
                // or a CompositionLocalContext, and e is always the Function2 passed after it.
                return CompositionLocalKt.a((ProvidedValue) this.d, (Function2) this.e, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 4:
                return CompositionLocalKt.c((ProvidedValue[]) this.d, (Function2) this.e, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 5:
                return CompositionLocalKt.b((CompositionLocalContext) this.d, (Function2) this.e, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 6:
                ComposableLambdaImpl composableLambdaImpl = (ComposableLambdaImpl) this.d;
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Integer) obj2).intValue();
                // e goes through without a cast, so this callee's parameter must accept any
                // Object.
                return ComposableLambdaImpl.o(composableLambdaImpl, this.e, this.c, composer2, intValue2);
            case 7:
                Object[] objArr = (Object[]) this.d;
                ComposableLambdaNImpl composableLambdaNImpl = (ComposableLambdaNImpl) this.e;
                Composer composer3 = (Composer) obj;
                int intValue3 = ((Integer) obj2).intValue();
                // The callee receives the array, then the mask, then the lambda, taken from fields
                // d, c and e in that order.
                return ComposableLambdaNImpl.a(objArr, this.c, composableLambdaNImpl, composer3, intValue3);
            case 8:
                // From branch 8 on, the incoming Integer is only unboxed or asked for getClass(),
                // either of which throws NullPointerException when it is null, and its value is
                // dropped; with c = 0 the callee gets updateChangedFlags(1).
                Modifier modifier2 = (Modifier) this.d;
                Function3 function3 = (Function3) this.e;
                Composer composer4 = (Composer) obj;
                ((Integer) obj2).getClass();
                AppComponents.SectionCard(modifier2, function3, composer4, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 9:
                Function0 function0 = (Function0) this.d;
                WindowInsets windowInsets = (WindowInsets) this.e;
                Composer composer5 = (Composer) obj;
                ((Integer) obj2).getClass();
                AppComponents.TopBar(function0, windowInsets, composer5, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 10:
                OutboxItem outboxItem = (OutboxItem) this.d;
                Function0 function02 = (Function0) this.e;
                Composer composer6 = (Composer) obj;
                ((Integer) obj2).intValue();
                FilesScreenKt.OutboxStatusChip(outboxItem, function02, composer6, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 11:
                RemoteBrowseViewModel remoteBrowseViewModel = (RemoteBrowseViewModel) this.d;
                AdaptiveScaffoldState adaptiveScaffoldState = (AdaptiveScaffoldState) this.e;
                Composer composer7 = (Composer) obj;
                ((Integer) obj2).getClass();
                RemoteFilesComposables.remoteFilesScreen(remoteBrowseViewModel, adaptiveScaffoldState, composer7, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 12:
                SavedClipsViewModel clipsViewModel = (SavedClipsViewModel) this.d;
                LazyListState lazyListState = (LazyListState) this.e;
                Composer composer8 = (Composer) obj;
                ((Integer) obj2).getClass();
                SavedClipsTabKt.SavedClipsTab(clipsViewModel, lazyListState, composer8, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            // Any selector above 12 or below 0 lands here and calls settingsScreen.
            default:
                Function0 function03 = (Function0) this.d;
                SettingsViewModel settingsViewModel = (SettingsViewModel) this.e;
                Composer composer9 = (Composer) obj;
                ((Integer) obj2).getClass();
                SettingsScreenKt.settingsScreen(function03, settingsViewModel, composer9, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}
