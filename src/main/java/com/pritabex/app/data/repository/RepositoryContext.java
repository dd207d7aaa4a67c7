/*
 * Declares no members; RepositoryBase and its subclasses keep one as their context.
 */
package com.pritabex.app.data.repository;

public interface RepositoryContext {
}
