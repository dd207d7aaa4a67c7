/*
 * Thrown for an auto-grant anomaly; its message is auto_grant_ followed by anomalyCause.
 */
package com.pritabex.app.data.repository

internal class AutoGrantAnomalyException(
    val anomalyCause: String,
    val detail: String?
) : IllegalStateException("auto_grant_$anomalyCause")
