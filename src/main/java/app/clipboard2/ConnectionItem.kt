package app.clipboard2

/**
 * Whether a connection token could be had: [AvailableState] or [UnavailableState].
 */
interface ConnectionItem
