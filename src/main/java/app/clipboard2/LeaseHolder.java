package app.clipboard2;

public abstract class LeaseHolder {
    public static final a8.f1_2 leases = a8.n_2.a(8, 5, null);
    public static final a8.a1_2 leaseQueue = new a8.a1_2(LeaseHolder.leases);

    /**
     * Zero and negative amounts are ignored, so c only ever receives a positive value.
     */
    public static void extendLease(long j) {
        if (j > 0) {
            leases.c(j);
        }
    }
}
