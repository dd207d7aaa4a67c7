/*
 * Repository base subclass that adds nothing and only forwards its context upward.
 */
package com.pritabex.app.data.repository;

public final class InboxAccess extends RepositoryBase {
    public InboxAccess(RepositoryContext context) {
        super(context);
    }
}
