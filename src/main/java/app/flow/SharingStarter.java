package app.flow;

import app.flow.internal.SharingScope;

/**
 * Each implementation decides, through the commands it emits, when sharing runs.
 */
public interface SharingStarter {

    /**
     * Returns the flow of sharing commands for the given sharing scope.
     */
    public abstract Flow command(SharingScope sharingScope);
}
