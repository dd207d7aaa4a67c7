/*
 * An IOException whose message is the fixed code manual_transfer_inbox_refresh_unavailable.
 */
package com.pritabex.app.data.repository

import java.io.IOException

internal class ManualTransferInboxRefreshException : IOException("manual_transfer_inbox_refresh_unavailable")
