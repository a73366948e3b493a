/*
 * The timestamp option's value and echo fields, each carried on the wire as 32 bits.
 */
package com.quavivia.sstpserver

data class TcpTimestampOption(val value: Long, val echo: Long)
