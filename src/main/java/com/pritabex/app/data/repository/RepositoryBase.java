/*
 * Abstract base that stores the RepositoryContext given at construction in a final field.
 */
package com.pritabex.app.data.repository;

public abstract class RepositoryBase {
    public final RepositoryContext context;

    public RepositoryBase(RepositoryContext context) {
        this.context = context;
    }
}
