/*
 * Declares no members and places no obligations on implementers.
 */
package com.pritabex.app.data.repository;

public interface RepositoryMarker {
}
