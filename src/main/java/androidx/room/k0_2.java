/*
 * Marker key type for coroutine contexts, declaring no members itself.
 */
package androidx.room;

import kotlin.coroutines.CoroutineContext;

public final class k0_2 implements CoroutineContext.Key {
}
