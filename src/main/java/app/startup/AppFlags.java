/*
 * Process-wide shared state: an atomic counter starting at zero and a volatile ready switch.
 */
package app.startup;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AppFlags {

	public static final AtomicInteger pendingCount = new AtomicInteger(0);

	public static volatile boolean ready = false;
}
