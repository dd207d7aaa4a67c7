/*
 * Carries no methods; it serves only as a type.
 */
package com.pritabex.app.data.repository;

public interface SyncCallback {
}
