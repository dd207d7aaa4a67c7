/*
 * Wraps an AuthInterceptor and a session snapshot as a no-argument Kotlin function, so whoever
 * later calls invoke runs the chosen session action.
 */
package com.pritabex.app.data.api;

import kotlin.jvm.functions.Function0;

import app.clipboard3.AuthSessionSnapshot;

// Dispatches one of the AuthInterceptor actions selected by actionId.
public final class AuthInterceptorInvoker implements Function0 {
  public final int actionId;

  public final AuthInterceptor interceptor;

  public final AuthSessionSnapshot session;

  public AuthInterceptorInvoker(AuthInterceptor interceptor, AuthSessionSnapshot tokenStore, int actionId) {
    this.actionId = actionId;
    this.interceptor = interceptor;
    this.session = tokenStore;
  }

  @Override
  public final Object invoke() {
    // Id 0 applies the session; every other id, including negative ones, clears it, and the static
    // call's result is returned unchanged.
    switch (actionId) {
      case 0:
        return AuthInterceptor.applySession(interceptor, session);
      default:
        return AuthInterceptor.clearSession(interceptor, session);
    }
  }
}
