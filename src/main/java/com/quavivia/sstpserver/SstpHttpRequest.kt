/*
 * Parsed HTTP request line and headers; header looks up names ignoring case and returns the first
 * match or null.
 */
package com.quavivia.sstpserver

data class SstpHttpRequest(
    val method: String,
    val path: String,
    val version: String,
    val headers: Map<String, String>,
) {
    fun header(name: String): String? = headers.entries.firstOrNull {
        it.key.equals(name, ignoreCase = true)
    }?.value
}
