/*
 * Interface with no members, so any class may implement it.
 */
package com.pritabex.app.data.repository;

public interface SendCallback {
}
