/*
 * Wraps a ContactFailure as a ContactOperationResult that prints as Failure(failure=...).
 */
package com.pritabex.app.data.repository

import contacts.ContactFailure

data class ContactOperationFailure(val failure: ContactFailure) : ContactOperationResult {
    override fun toString(): String = "Failure(failure=$failure)"
}
