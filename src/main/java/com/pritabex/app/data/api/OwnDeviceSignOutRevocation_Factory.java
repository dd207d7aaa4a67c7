/*
 * Produces OwnDeviceSignOutRevocation objects for Dagger, each built around a session store drawn
 * from the injected provider.
 */
package com.pritabex.app.data.api;

import javax.inject.Provider;

import dagger.internal.Factory;

import app.clipboard3.SessionStore;

public final class OwnDeviceSignOutRevocation_Factory implements Factory<OwnDeviceSignOutRevocation> {
  private final Provider<SessionStore> tokenStoreProvider;

  public OwnDeviceSignOutRevocation_Factory(Provider<SessionStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public OwnDeviceSignOutRevocation get() {
    // Every call resolves the provider again and builds a fresh revocation object.
    return newInstance(tokenStoreProvider.get());
  }

  public static OwnDeviceSignOutRevocation_Factory create(
      Provider<SessionStore> tokenStoreProvider) {
    // Only wraps the provider; creating the factory does not touch the store.
    return new OwnDeviceSignOutRevocation_Factory(tokenStoreProvider);
  }

  public static OwnDeviceSignOutRevocation newInstance(SessionStore tokenStore) {
    return new OwnDeviceSignOutRevocation(tokenStore);
  }
}
