package com.pritabex.app.data.model

data class PendingJoinRequestsResponse(
    val requests: List<PendingJoinRequest>,
)
