package app.clipboard2

/**
 * Content handed to the share receiver: [UriInput] or [TextInput].
 */
interface ShareInput
