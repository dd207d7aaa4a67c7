package com.pritabex.app.data.repository

/** A contact key reset or repair that went through, carrying the new local key set. */
typealias ContactKeyResetSuccess = ContactClipboardSecurityOperation.Success<*>

/** A contact key reset the relay or this device refused; [SyncFailure.until] is when it may be retried. */
typealias ContactKeyResetFailure = SyncFailure
