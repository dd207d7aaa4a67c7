/*
 * Mutable holder for one ForegroundTransferLease reference, null until assigned.
 */
package app.clipboard2;

public final class ComponentHolder {
   public ForegroundTransferLease activeLease;
}
