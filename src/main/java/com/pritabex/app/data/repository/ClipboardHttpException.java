/*
 * Unchecked error that carries an HTTP status; status 404, for example, yields the message
 * "clipboardRecent HTTP 404".
 */
package com.pritabex.app.data.repository;

public final class ClipboardHttpException extends IllegalStateException {
    public final int statusCode;

    public ClipboardHttpException(int statusCode) {
        super("clipboardRecent HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
