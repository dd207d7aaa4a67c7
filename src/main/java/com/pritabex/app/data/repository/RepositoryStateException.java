package com.pritabex.app.data.repository;

/**
 * Unchecked IllegalStateException subclass that carries only a message.
 */
public final class RepositoryStateException extends IllegalStateException {
    public RepositoryStateException(String message) {
        super(message);
    }
}
