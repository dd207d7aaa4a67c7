/*
 * Lets two composables with nine captured values run as a Function2 of Composer and Integer. Id 0
 * forwards a ComposableLambdaImpl with eight arguments. Every other id calls SavedClipItem with a
 * SavedClip, a text and seven actions. The fields d through l keep the constructor's order, and
 * each case reads them back in that order.
 */
package androidx.compose.runtime.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.db.SavedClip;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.ui.savedclips.SavedClipsTabKt;

// Shared body for several composable lambdas; b selects which one runs.
public final class j_2 implements Function2 {

    public final int b;
    public final Object d;
    public final Object e;
    public final Object f;
    public final Object g;
    public final Object h;
    public final Object i;
    public final Object j;
    public final Object k;
    public final Object l;
    /**
     * Flags captured at construction. Case 0 hands them over untouched next to the int from
     * invoke, and the default case drops that int and sends these flags with the lowest bit set.
     */
    public final int c;

    public j_2(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth, int changed, int id) {
        this.b = id;
        this.d = first;
        this.e = second;
        this.f = third;
        this.g = fourth;
        this.h = fifth;
        this.i = sixth;
        this.j = seventh;
        this.k = eighth;
        this.l = ninth;
        this.c = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.b) {
            case 0:
                ComposableLambdaImpl composableLambdaImpl = (ComposableLambdaImpl) this.d;
                Composer composer = (Composer) first;
                int intValue = ((Integer) second).intValue();
                Object p1 = this.e;
                Object p2 = this.f;
                Object p3 = this.g;
                Object p4 = this.h;
                Object p5 = this.i;
                Object p6 = this.j;
                Object p7 = this.k;
                Object p8 = this.l;
                int changed = this.c;
                // Returns what the lambda helper returns, whereas the other branch always returns
                // Unit.
                return ComposableLambdaImpl.h(composableLambdaImpl, p1, p2, p3, p4, p5, p6, p7, p8, changed, composer, intValue);
            default:
                SavedClip savedClip = (SavedClip) this.d;
                String text = (String) this.e;
                Function0 firstAction = (Function0) this.f;
                Function0 secondAction = (Function0) this.g;
                Function0 thirdAction = (Function0) this.h;
                Function0 fourthAction = (Function0) this.i;
                Function0 fifthAction = (Function0) this.j;
                Function0 sixthAction = (Function0) this.k;
                Function0 seventhAction = (Function0) this.l;
                Composer itemComposer = (Composer) first;
                ((Integer) second).intValue();
                // For example, captured flags 0 become 1 after the OR and before
                // updateChangedFlags.
                SavedClipsTabKt.SavedClipItem(savedClip, text, firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, itemComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}
