/*
 * Supplies DynamicBaseUrlInterceptor objects through Dagger's Factory interface, taking the
 * session store from an injected provider.
 */
package com.pritabex.app.data.api;

import javax.inject.Provider;

import dagger.internal.Factory;

import app.clipboard3.SessionStore;

public final class DynamicBaseUrlInterceptor_Factory implements Factory<DynamicBaseUrlInterceptor> {
  private final Provider<SessionStore> tokenStoreProvider;

  public DynamicBaseUrlInterceptor_Factory(Provider<SessionStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public DynamicBaseUrlInterceptor get() {
    // The store is fetched at each get call, so whether instances share a store depends on the
    // provider, not on this class.
    return newInstance(tokenStoreProvider.get());
  }

  public static DynamicBaseUrlInterceptor_Factory create(
      Provider<SessionStore> tokenStoreProvider) {
    return new DynamicBaseUrlInterceptor_Factory(tokenStoreProvider);
  }

  /**
   * Direct construction path used by get, also open to callers holding a store.
   */
  public static DynamicBaseUrlInterceptor newInstance(SessionStore tokenStore) {
    return new DynamicBaseUrlInterceptor(tokenStore);
  }
}
