/*
 * No-argument callback that hands the captured destination's route to onNavigate. kind selects
 * between two cases that make the same call, so every kind behaves alike, and the result is always
 * Unit.
 */
package app.ui.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class StringCallback implements Function0 {
    public final int kind;
    public final Function1 onNavigate;

    public final NavigationDestination destination;

    public StringCallback(final Function1 onNavigate, final NavigationDestination destination, final int kind) {
        this.kind = kind;
        this.onNavigate = onNavigate;
        this.destination = destination;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The route field is read when the callback runs, not when it is constructed.
                this.onNavigate.invoke(this.destination.route);
                break;
            default:
                this.onNavigate.invoke(this.destination.route);
                break;
        }
        return Unit.INSTANCE;
    }
}
