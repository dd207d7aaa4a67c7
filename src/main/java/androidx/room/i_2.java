package androidx.room;

import c2.SqliteStatement;

/**
 * Writes one entity of type T per call to q; subclasses supply only the binding in p.
 */
public abstract class i_2<T> extends j0_2 {
    /**
     * @param database The database this statement runs against.
     */
    public i_2(x database) {
        super(database);
    }

    /**
     * Binds the entity into the given statement.
     * @param statement The SQLite statement that is used to write the
     *                  entity.
     * @param entity    The entity of type T that provides the data.
     */
    public abstract void p(SqliteStatement statement, T entity);

    /**
     * Binds the entity and executes the statement.
     *
     * @param entity The entity to write
     */
    public final void q(final T entity) {
        // we always release even if the bind operation throws an exception
        final SqliteStatement stmt = a();
        try {
            p(stmt, entity);
            // Runs only after p returns normally, so a partly bound statement is never executed.
            stmt.execute();
        } finally {
            l(stmt);
        }
    }
}
