package contacts

/**
 * Why an invite could not be created, resolved or consumed.
 */
enum class InviteErrorCode {
    Invalid,
    Expired,
    Revoked,
    AlreadyUsed,
    OwnInvite,
    Unavailable,
    NotContactInvite,
    Forbidden,
    DeviceKeyUnavailable,
    ServerTooOld,
    Failed
}
