/*
 * Lowers an int by one but never below zero: 5 gives 4, while 0, -3 and Integer.MIN_VALUE give 0
 * without overflow.
 */
package app.startup;

import java.util.function.IntUnaryOperator;

public final class ClampedDecrement implements IntUnaryOperator {

	@Override
	public final int applyAsInt(int value) {
		return value > 0 ? value - 1 : 0;
	}
}
