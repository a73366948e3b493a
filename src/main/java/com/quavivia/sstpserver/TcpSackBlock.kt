/*
 * One selective-acknowledgement range, given by its left and right sequence-number edges.
 */
package com.quavivia.sstpserver

data class TcpSackBlock(val leftEdge: Long, val rightEdge: Long)
