/*
 * A three-argument function reference bound to a SessionStore; invoking it calls refreshTokens
 * with the two strings first and moves the snapshot, which arrives first, to the last position.
 */
package app.auth

import kotlin.jvm.internal.FunctionReferenceImpl
import app.clipboard3.SessionStore
import app.clipboard3.AuthSessionSnapshot

class PairForwardingFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function3<AuthSessionSnapshot, String, String, Any?> {
    override fun invoke(snapshot: AuthSessionSnapshot, first: String, second: String): Any? = (receiver as SessionStore).refreshTokens(first, second, snapshot)
}
