/*
 * A single shared function object that returns its string with leading and trailing whitespace
 * removed.
 */
package com.pritabex.app.data.repository

internal object StringTrimmer : (String) -> String {
    override fun invoke(p0: String): String {
        return p0.trim()
    }
}
