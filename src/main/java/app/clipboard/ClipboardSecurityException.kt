/*
 * Exception carrying a string code as its message.
 */
package app.clipboard

import java.security.GeneralSecurityException

class ClipboardSecurityException(val code: String) : GeneralSecurityException(code)
