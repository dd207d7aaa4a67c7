/*
 * Holds three composable calls with six captured values and replays them with the Composer and int
 * passed to invoke. Id 0 forwards a ComposableLambdaImpl with five arguments. Id 1 passes a Uri,
 * two actions, two callbacks and a JoinViewModel to a_2.e. Any other id calls
 * MainScreens.mainNavHost with a clipboard service, an action, scaffold state, a notification
 * route, a Long and a callback.
 */
package androidx.compose.runtime.internal;

import android.net.Uri;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.clipboard2.MobileNotificationRoute;

import app.ui.adaptive.AdaptiveScaffoldState;

import io.sentry.config.a_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.auth.JoinViewModel;

import service.ClipboardService;

import app.startup.MainScreens;

// Shared body for several composable lambdas; b selects which one runs.
public final class n_2 implements Function2 {

    public final int b;
    public final Object d;
    public final Object e;
    public final Object f;
    public final Object g;
    public final Object h;
    public final Object i;
    /**
     * For ids other than 0, the fresh int from invoke is dropped and this value ORed with 1 is
     * used instead; a captured 2 becomes 3.
     */
    public final int c;

    public n_2(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, int changed, int id) {
        this.b = id;
        this.d = first;
        this.e = second;
        this.f = third;
        this.g = fourth;
        this.h = fifth;
        this.i = sixth;
        this.c = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.b) {
            case 0:
                ComposableLambdaImpl composableLambdaImpl = (ComposableLambdaImpl) this.d;
                Composer composer = (Composer) first;
                int intValue = ((Integer) second).intValue();
                // Passes c as captured, with no bit added, unlike the other two cases.
                return ComposableLambdaImpl.g(composableLambdaImpl, this.e, this.f, this.g, this.h, this.i, this.c, composer, intValue);
            case 1:
                Uri uri = (Uri) this.d;
                Function0 firstAction = (Function0) this.e;
                Function0 secondAction = (Function0) this.f;
                Function1 firstCallback = (Function1) this.g;
                Function1 secondCallback = (Function1) this.h;
                JoinViewModel joinViewModel = (JoinViewModel) this.i;
                Composer uriComposer = (Composer) first;
                ((Integer) second).intValue();
                a_2.e(uri, firstAction, secondAction, firstCallback, secondCallback, joinViewModel, uriComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            default:
                ClipboardService clipboardService = (ClipboardService) this.d;
                Function0 action = (Function0) this.e;
                AdaptiveScaffoldState adaptiveScaffoldState = (AdaptiveScaffoldState) this.f;
                MobileNotificationRoute mobileNotificationRoute = (MobileNotificationRoute) this.g;
                // Boxed Long, so a null in h passes the cast and reaches mainNavHost as null.
                Long longValue = (Long) this.h;
                Function1 callback = (Function1) this.i;
                Composer navComposer = (Composer) first;
                ((Integer) second).intValue();
                MainScreens.mainNavHost(clipboardService, action, adaptiveScaffoldState, mobileNotificationRoute, longValue, callback, navComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}
