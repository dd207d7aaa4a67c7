/*
 * Deferred opener of an input stream for a content Uri through a ContentResolver. Only kind 3
 * rejects a null stream, turning it into a RepositoryException that asks the user to select the
 * file again. The other kinds return openInputStream's result as it is. Any failure is rethrown
 * unchanged rather than wrapped.
 */
package com.pritabex.app.data.repository;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;

public final class StreamOpener implements Function0 {
    public final int kind;
    public final ContentResolver resolver;
    public final Uri uri;

    public StreamOpener(ContentResolver contentResolver, Uri uri, int kind) {
        this.kind = kind;
        this.resolver = contentResolver;
        this.uri = uri;
    }

    public final java.lang.Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    return this.resolver.openInputStream(this.uri);
                case 1:
                    return this.resolver.openInputStream(this.uri);
                case 2:
                    return this.resolver.openInputStream(this.uri);
                case 3:
                    InputStream stream = this.resolver.openInputStream(this.uri);
                    if (stream != null) {
                        return stream;
                    }
                    throw new RepositoryException("source_unreadable", false, "The selected file cannot be opened. Select it again.", null);
                default:
                    return this.resolver.openInputStream(this.uri);
            }
        } catch (Throwable thrown) {
            // Catching Throwable also covers the RepositoryException from kind 3, which passes
            // through unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from openInputStream unchanged, since invoke() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
