/*
 * CancellationException that carries only a message; because it is unchecked, it needs no throws
 * clause.
 */
package com.pritabex.app.data.repository;

import java.util.concurrent.CancellationException;

public final class RepositoryCancellationException extends CancellationException {
    public RepositoryCancellationException(String message) {
        super(message);
    }
}
