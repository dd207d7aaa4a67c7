/*
 * Wraps shared plain text; toString prints it as Text(value=...).
 */
package app.clipboard2

data class TextInput(val value: String) : ShareInput {
  override fun toString(): String = "Text(value=$value)"
}
