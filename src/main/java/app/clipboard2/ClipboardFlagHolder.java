/*
 * Mutable holder for one public boolean, false until a caller sets it.
 */
package app.clipboard2;

public final class ClipboardFlagHolder {
   public boolean flag;
}
