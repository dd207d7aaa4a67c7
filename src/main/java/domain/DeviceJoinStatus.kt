package domain

/** Status of a device join request as the join poll reports it. */
enum class DeviceJoinStatus {
    PENDING, APPROVED, DECLINED;

    companion object {
        /** "approved" approves; "denied", "declined", "cancelled" and "expired" end the request; any other value keeps it pending. */
        fun fromValue(value: String?): DeviceJoinStatus = when (value?.trim()?.lowercase()) {
            "approved" -> APPROVED
            "denied", "declined", "cancelled", "expired" -> DECLINED
            else -> PENDING
        }
    }
}
