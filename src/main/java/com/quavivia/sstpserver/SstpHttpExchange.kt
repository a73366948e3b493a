/*
 * Handles the HTTP handshake that opens an SSTP connection. performSwitch reads the request with
 * readRequest, accepts only SSTP_DUPLEX_POST, then writes and flushes the 200 response from
 * buildSwitchResponse. readLine takes input one byte at a time, so nothing after the blank line
 * that ends the headers is consumed, and later reads start at the following bytes.
 */
package com.quavivia.sstpserver

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SstpHttpExchange {
    fun readRequest(input: InputStream): SstpHttpRequest {
        val requestLine = readLine(input)
        // With limit = 3, any further spaces stay inside the third part; fewer than three parts is
        // rejected.
        val requestParts = requestLine.split(" ", limit = 3)
        require(requestParts.size == 3) { "Invalid HTTP request line: $requestLine" }

        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) {
                break
            }
            val separator = line.indexOf(':')
            require(separator > 0) { "Invalid HTTP header: $line" }
            // A repeated header with the same spelling overwrites the earlier value, while names
            // that differ only in case are kept as separate entries.
            headers[line.substring(0, separator).trim()] =
                line.substring(separator + 1).trim()
        }

        return SstpHttpRequest(
            method = requestParts[0],
            path = requestParts[1],
            version = requestParts[2],
            headers = headers,
        )
    }

    fun performSwitch(input: InputStream, output: OutputStream): SstpHttpRequest {
        val request = readRequest(input)
        require(request.method == "SSTP_DUPLEX_POST") {
            "Invalid SSTP method: ${request.method}"
        }
        output.write(buildSwitchResponse(request))
        output.flush()
        return request
    }

    fun buildSwitchResponse(request: SstpHttpRequest): ByteArray {
        // Echoes the client's Content-Length, or 0 when the header is absent.
        val contentLength = request.header("Content-Length") ?: "0"
        return buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Server: Microsoft-HTTPAPI/2.0\r\n")
            append("X-VPN-Server-Info: OVPNServer/1.0.0\r\n")
            append("Date: ${httpDate()}\r\n")
            append("Content-Length: $contentLength\r\n")
            append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
    }

    private fun readLine(input: InputStream): String {
        val bytes = ByteArrayOutputStream(128)
        var previousWasCarriageReturn = false
        while (true) {
            val value = input.read()
            if (value == -1) {
                // At end of stream a partial line is returned as is, including any trailing
                // carriage return; reaching the end with nothing read throws.
                require(bytes.size() > 0) { "Unexpected EOF while reading HTTP line" }
                return bytes.toString(StandardCharsets.ISO_8859_1.name())
            }
            // Only CR followed by LF ends a line; the CR is already buffered, so taking size - 1
            // bytes drops it.
            if (previousWasCarriageReturn && value == '\n'.code) {
                val lineBytes = bytes.toByteArray()
                return String(lineBytes, 0, lineBytes.size - 1, Charsets.ISO_8859_1)
            }
            bytes.write(value)
            previousWasCarriageReturn = value == '\r'.code
        }
    }

    private fun httpDate(): String {
        // Locale.US and GMT give the English day and month names and the zone that HTTP dates use.
        return SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }.format(Date())
    }
}
