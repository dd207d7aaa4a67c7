/*
 * Builds AuthInterceptor instances for Dagger from a SessionStore provider.
 */
package com.pritabex.app.data.api;

import javax.inject.Provider;

import dagger.internal.Factory;

import app.clipboard3.SessionStore;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<SessionStore> tokenStoreProvider;

  public AuthInterceptor_Factory(Provider<SessionStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Each call asks the provider for a store and constructs a new interceptor; this class keeps
    // no instance of its own.
    return newInstance(tokenStoreProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<SessionStore> tokenStoreProvider) {
    return new AuthInterceptor_Factory(tokenStoreProvider);
  }

  /**
   * Lets callers that already hold a store skip the provider.
   */
  public static AuthInterceptor newInstance(SessionStore tokenStore) {
    return new AuthInterceptor(tokenStore);
  }
}
