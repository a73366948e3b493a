/*
 * Checks PPP logins for PAP and MS-CHAPv2 against a map from username to a stored verifier string.
 * Both methods find the verifier through verifierFor, so a name with a domain prefix or a realm
 * suffix can still match a shorter map key. A "plain:" verifier only works for PAP, and an
 * "nt-hash:" verifier only works for MS-CHAPv2.
 */
package com.quavivia.sstpserver

import java.util.Arrays

internal class VerifierPppAuthenticator(
    private val verifiers: Map<String, String>
) : PppAuthenticator {
    /**
     * Succeeds only when the stored verifier is exactly "plain:" followed by the password. On
     * failure username is null, so no name is reported for a rejected login.
     */
    override fun authenticatePap(username: String, password: String): PppAuthenticationResult {
        val verifier = verifierFor(username) ?: return PppAuthenticationResult(accepted = false)
        val ok = verifier == "plain:$password"
        return PppAuthenticationResult(accepted = ok, username = username.takeIf { ok })
    }

    override fun authenticateMsChapV2(
        username: String,
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        ntResponse: ByteArray
    ): PppAuthenticationResult {
        // Users without a usable 16-byte NT hash are rejected before any response is computed, and
        // that includes users who have only a plain verifier.
        val ntHash = ntHashFor(username) ?: return PppAuthenticationResult(accepted = false)
        // The peer may have hashed the full name, the name without domain, or the name without realm.
        val matchedName = listOf(
            username,
            username.substringAfterLast('\\'),
            username.substringBefore('@')
        ).distinct().firstOrNull { name ->
            Arrays.equals(
                MsChapV2.generateNtResponseWithHash(authenticatorChallenge, peerChallenge, name, ntHash),
                ntResponse
            )
        } ?: return PppAuthenticationResult(accepted = false)
        // The authenticator response uses matchedName, the name that reproduced the NT-Response,
        // while the result still reports the full username.
        return PppAuthenticationResult(
            accepted = true,
            username = username,
            message =
                MsChapV2.generateAuthenticatorResponseWithHash(
                    ntHash,
                    ntResponse,
                    peerChallenge,
                    authenticatorChallenge,
                    matchedName
                ) +
                    " M=Access granted"
        )
    }

    private fun verifierFor(username: String): String? =
        verifiers[username]
            ?: verifiers[username.substringAfterLast('\\')]
            ?: verifiers[username.substringBefore('@')]

    private fun ntHashFor(username: String): ByteArray? {
        val verifier = verifierFor(username) ?: return null
        // The prefix check ignores case, and the rest of the string goes to decodeHexOrNull. A
        // result that fails to decode, or is not exactly 16 bytes, gives null.
        if (!verifier.startsWith("nt-hash:", ignoreCase = true)) return null
        return verifier.substring("nt-hash:".length).decodeHexOrNull()
            ?.takeIf { it.size == 16 }
    }
}
