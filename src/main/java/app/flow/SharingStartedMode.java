/*
 * A SharingStarter chosen by an integer mode: 0 makes command return an EagerlyStarted flow that
 * emits START straight away, and 1 or any other value returns a StartedLazilyFlow around a
 * WhileSubscribedLambda for the given scope.
 */
package app.flow;

import app.flow.internal.SharingScope;

public final class SharingStartedMode implements SharingStarter {

    public final int startMode;

    public SharingStartedMode(int mode) {
        this.startMode = mode;
    }

    @Override
    public String toString() {
        // Any mode but 0 reports itself as Lazily, matching what command builds for it.
        switch (this.startMode) {
            case 0:
                return "SharingStarted.Eagerly";
            case 1:
            default:
                return "SharingStarted.Lazily";
        }
    }

    @Override
    public Flow command(SharingScope sharingScope) {
        switch (this.startMode) {
            case 0:
                SharingCommand start = SharingCommand.START;
                return new EagerlyStarted();
            case 1:
            default:
                WhileSubscribedLambda lambdaObj = new WhileSubscribedLambda(sharingScope, null);
                return new StartedLazilyFlow(lambdaObj);
        }
    }
}
