/*
 * Mutable holder of a count, a flag and a time in milliseconds, all exposed as public fields.
 */
package com.pritabex.app.data.repository;

public final class SyncCounters {
    public int count;
    public boolean enabled;
    public long timeMs;
}
