/*
 * Declares an empty interface; implementers take on no methods.
 */
package com.pritabex.app.data.repository;

public interface TransferObserver {
}
