/*
 * Creates IssuerBoundApiFactory objects for Dagger from two providers, a session store and an
 * AuthInterceptor, and resolves both each time get runs.
 */
package com.pritabex.app.data.api;

import javax.inject.Provider;

import dagger.internal.Factory;

import app.clipboard3.SessionStore;

public final class IssuerBoundApiFactory_Factory implements Factory<IssuerBoundApiFactory> {
  private final Provider<SessionStore> tokenStoreProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  public IssuerBoundApiFactory_Factory(Provider<SessionStore> tokenStoreProvider,
      Provider<AuthInterceptor> authInterceptorProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public IssuerBoundApiFactory get() {
    // The store is requested before the interceptor, both go to the constructor in that order, and
    // every call returns a new object.
    return newInstance(tokenStoreProvider.get(), authInterceptorProvider.get());
  }

  /**
   * Holds the providers unresolved; nothing is fetched until get is called.
   */
  public static IssuerBoundApiFactory_Factory create(Provider<SessionStore> tokenStoreProvider,
      Provider<AuthInterceptor> authInterceptorProvider) {
    return new IssuerBoundApiFactory_Factory(tokenStoreProvider, authInterceptorProvider);
  }

  public static IssuerBoundApiFactory newInstance(SessionStore tokenStore,
      AuthInterceptor authInterceptor) {
    return new IssuerBoundApiFactory(tokenStore, authInterceptor);
  }
}
