/*
 * Reports a failed batch-create response to Sentry from inside a scope callback. The constructor
 * used sets the kind: a coded relay refusal is grouped by its code and logged as an error, while a
 * status without a known code is grouped by status and logged as a warning.
 */
package com.pritabex.app.data.repository

import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.IScope

internal class BatchCreateFailure : ScopeCallback {
    private val kind: Int
    private val httpStatus: Int
    private val code: String?

    constructor(httpStatus: Int, code: String?) {
        this.kind = 1
        this.httpStatus = httpStatus
        this.code = code
    }

    constructor(code: String?, httpStatus: Int) {
        this.kind = 0
        this.code = code
        this.httpStatus = httpStatus
    }

    override fun run(scope: IScope) {
        when (kind) {
            0 -> {
                scope.setFingerprint(
                    listOf("manual_batch_create_refused", code)
                )
                scope.setTag("batch_create_code", code)
                Sentry.captureMessage(
                    "manual_batch_create_refused: relay refused a multi-file send " +
                        "(" + code + ", HTTP " + httpStatus + ")",
                    SentryLevel.ERROR
                )
            }
            1 -> {
                scope.setFingerprint(
                    listOf("manual_batch_create_uncoded", httpStatus.toString())
                )
                // Falls back to none so the tag is still set when code is null.
                scope.setTag("batch_create_code", code ?: "none")
                Sentry.captureMessage(
                    "manual_batch_create_uncoded: HTTP " + httpStatus +
                        " without a known code; the send keeps waiting",
                    SentryLevel.WARNING
                )
            }
        }
    }
}
