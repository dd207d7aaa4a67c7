package com.pritabex.app.data.repository

/**
 * The relay's clipboard E2E policy, or why publishing is held without one.
 */
sealed interface ClipboardE2ePolicyResult
