/*
 * Repository base subclass that adds nothing and only passes its context upward.
 */
package com.pritabex.app.data.repository;

public final class OutboxAccess extends RepositoryBase {
    public OutboxAccess(RepositoryContext context) {
        super(context);
    }
}
