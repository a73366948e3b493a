/*
 * Credential check contract: PAP receives the plain password, and MS-CHAPv2 receives both
 * challenges and the NT response to verify.
 */
package com.quavivia.sstpserver

interface PppAuthenticator {
    fun authenticatePap(username: String, password: String): PppAuthenticationResult

    fun authenticateMsChapV2(
        username: String,
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        ntResponse: ByteArray,
    ): PppAuthenticationResult
}
