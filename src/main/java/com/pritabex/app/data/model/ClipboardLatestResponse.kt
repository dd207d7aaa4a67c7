package com.pritabex.app.data.model

/** clipboard/latest returns the same event shape as clipboard/recent. */
typealias ClipboardLatestResponse = ClipboardRecentEvent
