/*
 * Stateless singleton; provide turns the instance into a SyncFailure through
 * ApiResponseHelpers.toRelayFailure.
 */
package com.pritabex.app.data.repository;

public final class IdleSource implements SourceProvider {
    public static final IdleSource INSTANCE = new IdleSource();

    public final SyncFailure provide() {
        return ApiResponseHelpers.toRelayFailure(this);
    }
}
