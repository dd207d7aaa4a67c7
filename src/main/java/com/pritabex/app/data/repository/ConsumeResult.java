/*
 * Declares no members, so implementing it adds no required methods.
 */
package com.pritabex.app.data.repository;

public interface ConsumeResult {
}
