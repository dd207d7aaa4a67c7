/*
 * Data object holding one status string.
 */
package com.pritabex.app.data.model

data class AcceptMembershipResponse(val status: String)
