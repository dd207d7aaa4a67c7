/*
 * Function0 whose invoke returns one value from a TouchEventHost, chosen by kind. Kind 0 builds
 * the app foreground state from the host's context. Kind 1 boxes the display density read from
 * densityState. Any other kind returns a Boolean saying whether AndroidComposeView's companion
 * could be reached, and logs the failure under the host's log tag when it cannot.
 */
package app.animation;

import android.util.DisplayMetrics;

import androidx.compose.ui.platform.AndroidComposeView;

import com.google.crypto.tink.shaded.protobuf.w0_2;

import format.AppForegroundState;

import kotlin.jvm.functions.Function0;

public final class LazyValueSupplier implements Function0 {
    public final int kind;
    public final TouchEventHost host;

    public LazyValueSupplier(TouchEventHost touchEventHost, int i) {
        this.kind = i;
        this.host = touchEventHost;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        TouchEventHost touchEventHost = this.host;
        switch (i) {
            case 0:
                return AppForegroundState.fromContext(touchEventHost.context);
            case 1:
                // The cast requires densityState to currently hold a DisplayMetrics, or a
                // ClassCastException is thrown.
                return Float.valueOf(((DisplayMetrics) touchEventHost.densityState.getValue()).density);
            default: {
                // Checks whether the Compose runtime classes can be loaded.
                boolean z;
                try {
                    AndroidComposeView.Companion.getClass();
                    z = true;
                } catch (Throwable th) {
                    w0_2.y("Compose not available: ", th, '.', touchEventHost.logger.logTag);
                    z = false;
                }
                return Boolean.valueOf(z);
            }
        }
    }
}
