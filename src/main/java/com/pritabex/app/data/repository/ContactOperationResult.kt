package com.pritabex.app.data.repository

/** How a contacts operation ended; [ContactOperationFailure] carries the failure. */
sealed interface ContactOperationResult
