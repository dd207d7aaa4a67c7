/*
 * Unchecked exception with a fixed message; the constructor takes no arguments.
 */
package com.pritabex.app.data.repository;

public final class RetainedPolicyViolation extends IllegalStateException {
    public RetainedPolicyViolation() {
        super("Recovered transfer history violates retained-operation policy");
    }
}
