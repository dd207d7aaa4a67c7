/*
 * Holds shared constants: the transfer statuses treated as terminal, a regex for 64-digit hex
 * SHA-256 values and one for ids of 1 to 128 characters.
 */
package com.pritabex.app.data.repository;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public abstract class TransferPatterns {
	public static final Set<String> terminalStatuses = SetsKt.setOf("delivered", "withdrawn", "expired", "storage_lost", "legacy_unavailable");

	public static final Regex sha256HexPattern = new Regex("[0-9a-fA-F]{64}");

	public static final Regex idPattern = new Regex("[a-zA-Z0-9_-]{1,128}");
}
