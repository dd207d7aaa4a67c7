/*
 * Checked IOException subclass that carries only a message.
 */
package com.pritabex.app.data.repository;

import java.io.IOException;

public final class StorageIoException extends IOException {
    public StorageIoException(String message) {
        super(message);
    }
}
