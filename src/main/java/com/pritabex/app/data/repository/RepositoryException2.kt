/*
 * Carries only a message; both constructors pass just the message to Exception.
 */
package com.pritabex.app.data.repository

internal class ShareLinkException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, variant: Int) : super(message)
}
