/*
 * Wraps a ContactFailure so it can travel as a BatchListener.
 */
package com.pritabex.app.data.repository

import contacts.ContactFailure

data class Failure(val failure: ContactFailure) : BatchListener
