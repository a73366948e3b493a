/*
 * PppAuthenticator that refuses every PAP and MS-CHAPv2 login without inspecting its arguments;
 * PppSessionEngine uses it when no authenticator is supplied.
 */
package com.quavivia.sstpserver

object RejectAllPppAuthenticator : PppAuthenticator {
    override fun authenticatePap(username: String, password: String): PppAuthenticationResult =
        PppAuthenticationResult(false)

    override fun authenticateMsChapV2(
        username: String,
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        ntResponse: ByteArray,
    ): PppAuthenticationResult = PppAuthenticationResult(false)
}
