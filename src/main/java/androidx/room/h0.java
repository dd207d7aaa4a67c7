/*
 * Abstract Room type implementing SqliteProgram without adding any members.
 */
package androidx.room;

import c2.SqliteProgram;

public abstract class h0 implements SqliteProgram {
}
