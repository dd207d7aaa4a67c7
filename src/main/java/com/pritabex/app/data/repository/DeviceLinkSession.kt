/*
 * Immutable pair of a DeviceLinkResponse and an AuthSessionSnapshot, exposed as Java fields.
 */
package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.DeviceLinkResponse

class DeviceLinkSession(@JvmField val response: DeviceLinkResponse, @JvmField val session: AuthSessionSnapshot)
