/*
 * Mutable enabled flag paired with a count, both starting false and zero.
 */
package app.clipboard;

public final class ToggleState {
    public boolean enabled;
    public int count;
}
