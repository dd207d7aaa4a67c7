/*
 * Declares no methods; implementing it adds no required behaviour.
 */
package com.pritabex.app.data.repository;

public interface ReceiveCallback {
}
