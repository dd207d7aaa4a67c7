/*
 * Single-method contract that returns a SyncFailure; DefaultSource, IdleSource and NullSource
 * implement it.
 */
package com.pritabex.app.data.repository;

public interface SourceProvider {
    SyncFailure provide();
}
