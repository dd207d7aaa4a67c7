package stubserver

/** Reads the sign-in code the stub "mailed" to [email] (its log line), from its package-private Store. */
object StubMail {
    @JvmStatic
    fun emailCode(stub: StubServer, email: String): String? = synchronized(stub.store) {
        stub.store.emailAuths.values.lastOrNull { it.email.equals(email, ignoreCase = true) }?.code
    }

    /** Ids of the account's devices that are not revoked, each with whether the stub saw its key proven. */
    @JvmStatic
    fun activeDevices(stub: StubServer, email: String): Map<String, Boolean> = synchronized(stub.store) {
        val account = stub.store.accountByEmail(email) ?: return emptyMap()
        stub.store.devices.values.filter { it.accountId == account.id && !it.revoked }.associate { it.id to it.keyProven }
    }

    /** The account-deletion code the stub "mailed" for [email]'s account (its log line). */
    @JvmStatic
    fun deleteCode(stub: StubServer, email: String): String? = synchronized(stub.store) {
        stub.store.accountByEmail(email)?.deleteCode
    }

    @JvmStatic
    fun accountExists(stub: StubServer, email: String): Boolean = synchronized(stub.store) {
        stub.store.accountByEmail(email) != null
    }

    /** Lets the access tokens of [deviceId] run out, so the stub answers them 401 token_expired. */
    @JvmStatic
    fun expireAccessTokens(stub: StubServer, deviceId: String) = synchronized(stub.store) {
        stub.store.accessTokens.values.filter { it.deviceId == deviceId }.forEach { it.expiresMs = 0 }
    }
}
