/*
 * Wraps one email address as a value: two instances are equal and hash alike exactly when their
 * email strings match, so duplicates collapse in sets and maps.
 */
package com.pritabex.app.data.repository

class LinkedEmail {
    val email: String

    constructor(email: String) {
        this.email = email
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkedEmail) return false
        val that = other
        return email == that.email
    }

    override fun hashCode(): Int {
        return email.hashCode()
    }

    override fun toString(): String {
        return "LinkedEmail(email=" + email + ")"
    }
}
