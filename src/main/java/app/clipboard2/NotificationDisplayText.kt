/*
 * Holds a notification's title and body as one value.
 */
package app.clipboard2

data class NotificationDisplayText(val title: String, val body: String)
