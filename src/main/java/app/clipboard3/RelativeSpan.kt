package app.clipboard3

import java.time.temporal.ChronoUnit

/**
 * A relative-time span: [count] of the [scale] unit, in the future
 * when [past] is false or in the past when [past] is true.
 */
data class RelativeSpan(
    val scale: ChronoUnit,
    val count: Int,
    val past: Boolean,
)
