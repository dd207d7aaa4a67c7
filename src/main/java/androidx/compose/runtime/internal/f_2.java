/*
 * Packages two composable calls as a Function2 of Composer and Integer so they can be run again
 * with a new composer. Id 0 forwards a ComposableLambdaImpl with seven captured arguments and the
 * change flags. The default case calls FilesScreen with a list, six Function1 callbacks and a
 * Function2 handler. Both cases take the composer from invoke's first argument.
 */
package androidx.compose.runtime.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import app.ui.files.FilesScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Shared body for several composable lambdas; b selects which one runs.
public final class f_2 implements Function2 {

    public final int b;
    public final Object d;
    public final Object e;
    public final Object f;
    public final Object g;
    public final Object h;
    public final Object i;
    public final Object j;
    public final Object k;
    /**
     * Flags captured at construction. Case 0 forwards them next to the fresh int from invoke,
     * while the default case ignores that int and derives its flags from this value alone.
     */
    public final int c;

    public f_2(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, int changed, int id) {
        this.b = id;
        this.d = first;
        this.e = second;
        this.f = third;
        this.g = fourth;
        this.h = fifth;
        this.i = sixth;
        this.j = seventh;
        this.k = eighth;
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
                int changed = this.c;
                return ComposableLambdaImpl.q(composableLambdaImpl, p1, p2, p3, p4, p5, p6, p7, changed, composer, intValue);
            default:
                List list = (List) this.d;
                Function1 firstCallback = (Function1) this.e;
                Function1 secondCallback = (Function1) this.f;
                Function1 thirdCallback = (Function1) this.g;
                Function1 fourthCallback = (Function1) this.h;
                Function1 fifthCallback = (Function1) this.i;
                Function1 sixthCallback = (Function1) this.j;
                Function2 handler = (Function2) this.k;
                Composer screenComposer = (Composer) first;
                ((Integer) second).intValue();
                // The captured flags are ORed with 1 to set their lowest bit and then passed
                // through updateChangedFlags; for example, a captured 6 becomes 7 before the
                // update.
                FilesScreenKt.FilesScreen(list, firstCallback, secondCallback, thirdCallback, fourthCallback, fifthCallback, sixthCallback, handler, screenComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}
