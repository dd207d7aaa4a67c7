package com.pritabex.app.data.repository

/** How ApiResponseHelpers.withdrawJoinRequest ended. */
enum class JoinRequestWithdrawal {
    Withdrawn,
    AlreadyApproved,
    Failed,
}
