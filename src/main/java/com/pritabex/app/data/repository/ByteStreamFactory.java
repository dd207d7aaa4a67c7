/*
 * Supplies a fresh ByteArrayInputStream over the held byte array on every invoke, so each consumer
 * starts reading at the first byte; the kind value does not change the result.
 */
package com.pritabex.app.data.repository;

import java.io.ByteArrayInputStream;

import kotlin.jvm.functions.Function0;

public final class ByteStreamFactory implements Function0 {
    public final int kind;
    public final byte[] bytes;

    public ByteStreamFactory(byte[] bytes, int kind) {
        this.kind = kind;
        this.bytes = bytes;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                return new ByteArrayInputStream(this.bytes);
            default:
                return new ByteArrayInputStream(this.bytes);
        }
    }
}
