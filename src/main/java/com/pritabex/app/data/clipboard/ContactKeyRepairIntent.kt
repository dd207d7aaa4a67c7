/*
 * Carries a key repair's reset id, expected revision, expected epoch and publish flag.
 */
package com.pritabex.app.data.clipboard

data class ContactKeyRepairIntent(
    val resetId: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val publishExistingRekey: Boolean
)
