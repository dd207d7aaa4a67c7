/*
 * Request body with a single nickname, nullable and null by default.
 */
package com.pritabex.app.data.api.dto

data class SetContactNicknameRequestDto(
    val nickname: String? = null,
)
