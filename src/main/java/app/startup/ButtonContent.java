/*
 * Holds the composable content for two text buttons, chosen by kind: kind 0 builds the first
 * button and any other kind builds the second. Each call receives the Composer and a changed-flags
 * int, and skips when nothing changed. Otherwise it remembers a NotificationPromptAction, tied to
 * the activity and the shared state, as the click handler. It then draws a TextButton whose label
 * is a static lambda from ComposeLambdas.
 */
package app.startup;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.pritabex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ButtonContent implements Function2 {

	public final int kind;
	public final MainActivity activity;
	public final MutableState state;

	public ButtonContent(MainActivity activity, MutableState state, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.state = state;
	}

	@Override
	public final Object invoke(Object o1, Object o2) {
		switch (kind) {
			case 0: {
				androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) o1;
				int intValue = ((Number) o2).intValue();
				// Following Compose's convention, 2 in the low two bits means no input changed
				// (for example 6 & 3 = 2). When the composer also allows skipping, the whole group
				// is skipped; 0, 1 or 3 fall through and recompose.
				if ((intValue & 3) == 2 && composer.getSkipping()) {
					composer.skipToGroupEnd();
				} else {
					if (ComposerKt.isTraceInProgress()) {
						ComposerKt.traceEventStart(1089771337, intValue, -1, "com.pritabex.app.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:472)");
					}
					composer.startReplaceGroup(577711987);
					MainActivity activity = this.activity;
					boolean changedInstance = composer.changedInstance(activity);
					Object remembered = composer.rememberedValue();
					// A new action is remembered only when a different activity instance arrives
					// or the slot is still empty, so recompositions reuse the same handler. This
					// branch passes action code 3; the other branch passes 4.
					if (changedInstance || remembered == Composer.Companion.getEmpty()) {
						remembered = new NotificationPromptAction(activity, state, 3);
						composer.updateRememberedValue(remembered);
					}
					Function0 function = (Function0) remembered;
					composer.endReplaceGroup();
					// lambda01 is the button's label; the two trailing ints are the changed and
					// default flags TextButton expects.
					ButtonKt.TextButton(function, null, false, null, null, null, null, null, null, (Function3) ComposeLambdas.lambda01, composer, 805306368, 510);
					if (ComposerKt.isTraceInProgress()) {
						ComposerKt.traceEventEnd();
					}
				}
				return Unit.INSTANCE;
			}
			// Every kind other than 0 lands here, so 1, 2 and beyond all build the second button
			// with action code 4 and label lambda02.
			default: {
				androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) o1;
				int intValue = ((Number) o2).intValue();
				if ((intValue & 3) == 2 && composer.getSkipping()) {
					composer.skipToGroupEnd();
				} else {
					if (ComposerKt.isTraceInProgress()) {
						ComposerKt.traceEventStart(914649035, intValue, -1, "com.pritabex.app.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:481)");
					}
					composer.startReplaceGroup(577727187);
					MainActivity activity = this.activity;
					boolean changedInstance = composer.changedInstance(activity);
					Object remembered = composer.rememberedValue();
					if (changedInstance || remembered == Composer.Companion.getEmpty()) {
						remembered = new NotificationPromptAction(activity, state, 4);
						composer.updateRememberedValue(remembered);
					}
					Function0 function = (Function0) remembered;
					composer.endReplaceGroup();
					ButtonKt.TextButton(function, null, false, null, null, null, null, null, null, (Function3) ComposeLambdas.lambda02, composer, 805306368, 510);
					if (ComposerKt.isTraceInProgress()) {
						ComposerKt.traceEventEnd();
					}
				}
				return Unit.INSTANCE;
			}
		}
	}
}
