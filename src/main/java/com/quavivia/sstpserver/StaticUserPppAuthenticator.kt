/*
 * Checks PPP logins against a fixed map from username to plaintext password. PAP compares the
 * supplied password directly. MS-CHAPv2 finds the password, recomputes the expected NT response
 * and, on a match, returns the authenticator response that the peer uses to verify the server.
 */
package com.quavivia.sstpserver

class StaticUserPppAuthenticator(
    private val users: Map<String, String>
) : PppAuthenticator {
    override fun authenticatePap(username: String, password: String): PppAuthenticationResult {
        // An unknown name reads as null, which never equals the supplied password, so it is
        // rejected and no username is returned.
        return PppAuthenticationResult(users[username] == password, username.takeIf { users[it] == password })
    }

    override fun authenticateMsChapV2(
        username: String,
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        ntResponse: ByteArray
    ): PppAuthenticationResult {
        // A name such as DOMAIN\alice falls back to the entry for alice.
        val password = users[username] ?: users[username.substringAfterLast('\\')] ?: return PppAuthenticationResult(false)
        // The peer may have hashed the full name, the name without a domain prefix or the name without a realm.
        val matchedName = listOf(username, username.substringAfterLast('\\'), username.substringBefore('@'))
            .distinct()
            .firstOrNull { candidate ->
                MsChapV2.generateNtResponse(authenticatorChallenge, peerChallenge, candidate, password)
                    .contentEquals(ntResponse)
            } ?: return PppAuthenticationResult(false)
        // The response string is built with the name form that matched, while the result reports
        // the name as the peer sent it.
        return PppAuthenticationResult(
            accepted = true,
            username = username,
            message = MsChapV2.generateAuthenticatorResponse(
                password = password,
                ntResponse = ntResponse,
                peerChallenge = peerChallenge,
                authenticatorChallenge = authenticatorChallenge,
                username = matchedName
            ) + " M=Access granted"
        )
    }
}
