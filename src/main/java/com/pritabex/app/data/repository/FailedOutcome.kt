/*
 * Passes an ErrorInfo unchanged to the BrowseOutcome base constructor.
 */
package com.pritabex.app.data.repository

class FailedOutcome(outcome: ErrorInfo) : BrowseOutcome(outcome)
