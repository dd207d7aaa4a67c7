/*
 * Tracks a value that starts at floor and is replaced only when an update carries a newer counter
 * or a later timestamp than any seen before.
 */
package com.pritabex.app.data.repository;

import java.time.OffsetDateTime;

import kotlin.text.StringsKt;

public final class ReceiptTracker {
	public Long lastCounter;

	public Long lastTimestamp;

	public final long floor;

	public final long ceiling;

	public long value;

	public ReceiptTracker(long floor, long ceiling) {
		this.floor = floor;
		this.ceiling = ceiling;
		this.value = floor;
	}

	public final void update(Long counter, String observedAt, long nextValue) {
		// Blank or unparsable timestamps are treated as absent.
		Long nextTimestamp = null;
		if (observedAt != null) {
			String trimmed = StringsKt.trim(observedAt).toString();
			if (trimmed.length() > 0) {
				try {
					// A time without an offset fails to parse and counts as absent.
					nextTimestamp = OffsetDateTime.parse(trimmed).toInstant().toEpochMilli();
				} catch (Exception e) {
				}
			}
		}
		Long currentCounter = this.lastCounter;
		// A missing stored counter counts as 0, so a first counter of 0 or less never counts as
		// newer. A timestamp only wins when one is already stored, so the first timestamp is
		// recorded without changing value.
		boolean isCounterNewer = (counter != null && counter.longValue() > (currentCounter != null ? currentCounter.longValue() : 0L));
		Long currentObserved = this.lastTimestamp;
		boolean isTimeNewer = (nextTimestamp != null) && (currentObserved != null) && (nextTimestamp.longValue() > currentObserved.longValue());
		if (isCounterNewer || isTimeNewer) {
			this.value = nextValue;
		}
		if (counter != null) {
			// The stored counter never goes down: with 7 stored, a counter of 3 leaves 7, and a
			// first counter of -2 stores 0.
			lastCounter = Math.max(counter.longValue(), (currentCounter != null ? currentCounter.longValue() : 0L));
		}
		if (nextTimestamp != null) {
			lastTimestamp = (currentObserved != null ? Math.max(nextTimestamp.longValue(), currentObserved.longValue()) : nextTimestamp.longValue());
		}
	}
}
