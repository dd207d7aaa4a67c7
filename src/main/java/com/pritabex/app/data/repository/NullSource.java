/*
 * Stateless singleton; provide converts the instance to a SyncFailure through
 * ApiResponseHelpers.toRelayFailure.
 */
package com.pritabex.app.data.repository;

public final class NullSource implements SourceProvider {
    public static final NullSource INSTANCE = new NullSource();

    public final SyncFailure provide() {
        return ApiResponseHelpers.toRelayFailure(this);
    }
}
