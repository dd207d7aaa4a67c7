/*
 * Replays a SignInScreen call with the same arguments it first received. The constructor captures
 * every argument, and invoke, given a Composer, repeats the call. The fields mirror SignInScreen's
 * parameters in order, so a new parameter there needs a field, a constructor argument and a slot
 * in the call here.
 */
package app.auth;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.clipboard3.ParsedAuthLink;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class JoinScreenContent implements Function2 {
    public final ParsedAuthLink link;
    public final int option;
    public final Function0 onFirst;
    public final Function0 onSecond;
    public final Function0 onThird;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final SignInViewModel viewModel;
    public final boolean enabled;
    public final int changed;
    public final int defaults;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        SignInViewModel formState = this.viewModel;
        Composer composer = (Composer) obj;
        // Sets the lowest bit of the captured changed flags and normalizes them with
        // updateChangedFlags before the replay. defaults is passed through unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        SignInScreenKt.SignInScreen(this.link, this.option, this.onFirst, this.onSecond, this.onThird, this.firstText, this.secondText, this.thirdText, formState, this.enabled, composer, updateChangedFlags, this.defaults);
        return Unit.INSTANCE;
    }

    public JoinScreenContent(ParsedAuthLink link, int option, Function0 onFirst, Function0 onSecond, Function0 onThird, String firstText, String secondText, String thirdText, SignInViewModel viewModel, boolean enabled, int changed, int defaults) {
        this.link = link;
        this.option = option;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.viewModel = viewModel;
        this.enabled = enabled;
        this.changed = changed;
        this.defaults = defaults;
    }
}
