/*
 * Stateless singleton whose provide builds a SyncFailure by passing itself to
 * ApiResponseHelpers.toRelayFailure.
 */
package com.pritabex.app.data.repository;

public final class DefaultSource implements SourceProvider {
    public static final DefaultSource INSTANCE = new DefaultSource();

    public final SyncFailure provide() {
        return ApiResponseHelpers.toRelayFailure(this);
    }
}
