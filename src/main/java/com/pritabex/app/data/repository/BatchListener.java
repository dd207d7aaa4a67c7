/*
 * Empty interface: it declares no methods, so implementers need none.
 */
package com.pritabex.app.data.repository;

public interface BatchListener {
}
