/*
 * Tells which kind of shared content a secure share import holds.
 */
package com.pritabex.app.data.repository

enum class SecureShareImportKind {
    Text,
    Image,
    File
}
