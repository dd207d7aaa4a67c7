/*
 * Declares no members; DownloadFailure is one implementation, and it carries a code.
 */
package com.pritabex.app.data.repository;

public interface FailureReason {
}
