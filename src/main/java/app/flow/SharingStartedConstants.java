/*
 * Holds the two shared SharingStartedMode instances: mode 0 for eager starting and mode 1 for lazy
 * starting.
 */
package app.flow;

public final class SharingStartedConstants {

    public static final SharingStartedMode EAGERLY = new SharingStartedMode(0);

    public static final SharingStartedMode LAZILY = new SharingStartedMode(1);

}
