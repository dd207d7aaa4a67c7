package stubserver

/** Reads the sign-in code the stub "mailed" to [email] (its log line), from its package-private Store. */
object StubMail {
    @JvmStatic
    fun emailCode(stub: StubServer, email: String): String? = synchronized(stub.store) {
        stub.store.emailAuths.values.lastOrNull { it.email.equals(email, ignoreCase = true) }?.code
    }
}
