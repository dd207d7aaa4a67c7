/*
 * Stores up to five captured objects, a mask and a selector in one two-argument function, so four
 * different callbacks taking a Composer and a boxed Integer share one class. The two constructors
 * fill the same fields in different orders, arranged so each branch of invoke passes the captured
 * values back in the order its constructor received them. Branches 0 and 1 forward the caller's
 * Integer and return the callee's result. Branches 2 and 3 discard it, pass e with its lowest bit
 * set through updateChangedFlags, and return Unit.
 */
package androidx.compose.animation.core;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import app.clipboard2.MobileNotificationRoute;

import app.ui.files.FilesScreenKt;
import app.ui.files.FilesViewModel;
import app.ui.files.ShareLinkHandoff;

import app.ui.adaptive.AdaptiveScaffoldState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import clip.ClipTextExtractor;

public final class p_2 implements Function2 {

    public final int b;
    public final Object f;
    public final Object c;
    public final Object d;
    public final Object g;
    public final Object h;
    public final int e;

    /**
     * Used for branch 1 only: first to fourth land in c, d, g and h, the order in which branch 1
     * reads them back.
     */
    public p_2(ComposableLambdaImpl composableLambda, Object first, Object second, Object third, Object fourth, int changed) {
        this.b = 1;
        this.f = composableLambda;
        this.c = first;
        this.d = second;
        this.g = third;
        this.h = fourth;
        this.e = changed;
    }

    /**
     * Puts second in g and third and fourth in c and d; branches 0, 2 and 3 read f, g, c, d, h, so
     * the callee sees owner through fifth in constructor order.
     */
    public p_2(Object owner, Object second, Object third, Object fourth, Object fifth, int changed, int classId) {
        this.b = classId;
        this.f = owner;
        this.g = second;
        this.c = third;
        this.d = fourth;
        this.h = fifth;
        this.e = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any selector other than 0, 1 and 2 falls to the ShareLinkHandoffContent branch.
        switch (this.b) {
            case 0:
                return TransitionKt.i((Transition) this.f, (Transition.TransitionAnimationState) this.g, this.c, this.d, (FiniteAnimationSpec) this.h, this.e, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                ComposableLambdaImpl composableLambdaImpl = (ComposableLambdaImpl) this.f;
                Composer composer = (Composer) obj;
                int intValue = ((Integer) obj2).intValue();
                return ComposableLambdaImpl.n(composableLambdaImpl, this.c, this.d, this.g, this.h, this.e, composer, intValue);
            case 2:
                FilesViewModel filesViewModel = (FilesViewModel) this.f;
                MobileNotificationRoute mobileNotificationRoute = (MobileNotificationRoute) this.g;
                AdaptiveScaffoldState adaptiveScaffoldState = (AdaptiveScaffoldState) this.c;
                // A null captured Long survives the cast and reaches FilesScreen as null.
                Long l = (Long) this.d;
                Function1 function1 = (Function1) this.h;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                FilesScreenKt.FilesScreen(filesViewModel, mobileNotificationRoute, adaptiveScaffoldState, l, function1, composer2, RecomposeScopeImplKt.updateChangedFlags(this.e | 1));
                return Unit.INSTANCE;
            default:
                ShareLinkHandoff shareLinkHandoff = (ShareLinkHandoff) this.f;
                Function0 function0 = (Function0) this.g;
                Function1 function12 = (Function1) this.c;
                Function1 function13 = (Function1) this.d;
                Function0 function02 = (Function0) this.h;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                ClipTextExtractor.ShareLinkHandoffContent(shareLinkHandoff, function0, function12, function13, function02, composer3, RecomposeScopeImplKt.updateChangedFlags(this.e | 1));
                return Unit.INSTANCE;
        }
    }
}
