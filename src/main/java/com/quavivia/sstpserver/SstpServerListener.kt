/*
 * Callbacks for the stages of one session; every method has an empty default, so implementers
 * override only what they need.
 */
package com.quavivia.sstpserver

interface SstpServerListener {
    fun onHttpRequest(request: SstpHttpRequest) {}
    fun onControlPacket(packet: SstpControlPacket) {}
    fun onPppFrame(frame: PppFrame) {}
    fun onUsername(username: String) {}
    fun onSessionResult(result: SstpSessionResult) {}
}
