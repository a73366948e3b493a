/*
 * Computes the MS-CHAPv2 values from either a plaintext password or a precomputed 16-byte NT
 * password hash. Both paths first reduce the two 16-byte challenges and the username to an 8-byte
 * challenge hash with SHA-1. The NT response DES-encrypts that hash under three keys cut from the
 * zero-padded password hash. The authenticator response runs the password hash through md4 again
 * and mixes it with the NT response and two fixed ASCII constants over two SHA-1 rounds. The
 * object holds no mutable state, so its methods can be called in any order.
 */
package com.quavivia.sstpserver

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object MsChapV2 {
    /**
     * Fixed ASCII strings fed into the first and second SHA-1 rounds of the authenticator
     * response.
     */
    private val magic1 = "Magic server to client signing constant".toByteArray(Charsets.US_ASCII)
    private val magic2 = "Pad to make it do more than one iteration".toByteArray(Charsets.US_ASCII)

    /**
     * Builds the 24-byte NT response from the plaintext password; the peer challenge goes first
     * into the challenge hash even though it is the second argument here.
     */
    fun generateNtResponse(
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        username: String,
        password: String,
    ): ByteArray {
        require(authenticatorChallenge.size == 16) { "Authenticator challenge must be 16 bytes" }
        require(peerChallenge.size == 16) { "Peer challenge must be 16 bytes" }

        return challengeResponse(
            challenge = challengeHash(peerChallenge, authenticatorChallenge, username),
            passwordHash = ntPasswordHash(password),
        )
    }

    /**
     * Gives the same bytes as generateNtResponse when passed ntPasswordHash(password), for callers
     * that keep only the hash; only the hash length is checked here.
     */
    fun generateNtResponseWithHash(
        authenticatorChallenge: ByteArray,
        peerChallenge: ByteArray,
        username: String,
        ntPasswordHash: ByteArray,
    ): ByteArray {
        require(ntPasswordHash.size == 16) { "NT password hash must be 16 bytes" }

        return challengeResponse(
            challenge = challengeHash(peerChallenge, authenticatorChallenge, username),
            passwordHash = ntPasswordHash,
        )
    }

    fun generateAuthenticatorResponse(
        password: String,
        ntResponse: ByteArray,
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
    ): String {
        // Second md4 pass over the password hash; the WithHash variant below starts from the same
        // point, so both return identical strings for the same password.
        val passwordHashHash = md4(ntPasswordHash(password))
        val digest = sha1(
            passwordHashHash,
            ntResponse,
            magic1,
        )
        val challenge = challengeHash(peerChallenge, authenticatorChallenge, username)
        // SHA-1 yields 20 bytes, so the result is "S=" plus 40 uppercase hex digits, 42 characters
        // in all.
        return "S=" + sha1(digest, challenge, magic2).toHexUpper()
    }

    fun generateAuthenticatorResponseWithHash(
        ntPasswordHash: ByteArray,
        ntResponse: ByteArray,
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
    ): String {
        require(ntPasswordHash.size == 16) { "NT password hash must be 16 bytes" }

        val passwordHashHash = md4(ntPasswordHash)
        val digest = sha1(
            passwordHashHash,
            ntResponse,
            magic1,
        )
        val challenge = challengeHash(peerChallenge, authenticatorChallenge, username)
        return "S=" + sha1(digest, challenge, magic2).toHexUpper()
    }

    /**
     * Only the first 8 of SHA-1's 20 bytes are kept; the username is encoded as US-ASCII, so any
     * non-ASCII character becomes '?' before hashing.
     */
    fun challengeHash(
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
    ): ByteArray = sha1(
        peerChallenge,
        authenticatorChallenge,
        username.toByteArray(Charsets.US_ASCII),
    ).copyOfRange(0, 8)

    /**
     * The password is encoded as UTF-16LE, two bytes per character, before md4; e.g. "ab" becomes
     * 61 00 62 00.
     */
    fun ntPasswordHash(password: String): ByteArray = md4(password.toByteArray(Charsets.UTF_16LE))

    private fun challengeResponse(
        challenge: ByteArray,
        passwordHash: ByteArray,
    ): ByteArray {
        require(challenge.size == 8) { "Challenge must be 8 bytes" }
        require(passwordHash.size == 16) { "NT hash must be 16 bytes" }

        // 21 bytes make three 7-byte DES keys; bytes 16 to 20 stay zero after the 16-byte hash is
        // copied in.
        val padded = ByteArray(21)
        passwordHash.copyInto(padded, 0, 0, passwordHash.size)

        // Each DES call encrypts the same 8-byte challenge into 8 bytes, so the three together
        // give 24 bytes.
        return desEncrypt(challenge, padded.copyOfRange(0, 7)) +
            desEncrypt(challenge, padded.copyOfRange(7, 14)) +
            desEncrypt(challenge, padded.copyOfRange(14, 21))
    }

    private fun desEncrypt(clear: ByteArray, key7: ByteArray): ByteArray {
        val keyBytes = createDesKey(key7)
        // ECB without padding works here because the clear text is exactly one 8-byte block.
        val cipher = Cipher.getInstance("DES/ECB/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyBytes, "DES"),
        )
        return cipher.doFinal(clear)
    }

    private fun createDesKey(key7: ByteArray): ByteArray {
        require(key7.size == 7) { "DES 56-bit key source must be 7 bytes" }

        // Spread the 56 key bits over 8 bytes, keeping the low bit of each for parity.
        val key8 = ByteArray(8)
        key8[0] = (key7[0].toInt() and 0xfe).toByte()
        // Example: key7[0]=0xFF and key7[1]=0x00 give key8[0]=0xFE and key8[1]=(0x7F80 or 0x00)
        // and 0xFE = 0x80; the mask drops bits that shl pushed above the low byte.
        key8[1] = (((key7[0].toInt() shl 7) or ((key7[1].toInt() and 0xff) ushr 1)) and 0xfe).toByte()
        key8[2] = (((key7[1].toInt() shl 6) or ((key7[2].toInt() and 0xff) ushr 2)) and 0xfe).toByte()
        key8[3] = (((key7[2].toInt() shl 5) or ((key7[3].toInt() and 0xff) ushr 3)) and 0xfe).toByte()
        key8[4] = (((key7[3].toInt() shl 4) or ((key7[4].toInt() and 0xff) ushr 4)) and 0xfe).toByte()
        key8[5] = (((key7[4].toInt() shl 3) or ((key7[5].toInt() and 0xff) ushr 5)) and 0xfe).toByte()
        key8[6] = (((key7[5].toInt() shl 2) or ((key7[6].toInt() and 0xff) ushr 6)) and 0xfe).toByte()
        // The last byte holds the final seven bits of key7[6], shifted up by one.
        key8[7] = ((key7[6].toInt() shl 1) and 0xfe).toByte()

        // Continuing the example, 0xFE has seven ones and 0x80 has one, so both already have odd
        // parity and are not changed.
        return key8.map(::setOddParity).toByteArray()
    }

    /**
     * Updating chunk by chunk gives the same digest as hashing their concatenation; each call uses
     * its own MessageDigest, so calls share no state.
     */
    private fun sha1(vararg chunks: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        for (chunk in chunks) {
            digest.update(chunk)
        }
        return digest.digest()
    }

    private fun md4(message: ByteArray): ByteArray = Md4.digest(message)

    /**
     * Counts the ones in the top seven bits and sets the low bit when that count is even, so every
     * byte ends with an odd number of ones; e.g. 0x00 becomes 0x01 and 0x06 becomes 0x07.
     */
    private fun setOddParity(value: Byte): Byte {
        var keyByte = value.toInt() and 0xfe
        var parity = 0
        var work = keyByte ushr 1
        repeat(7) {
            parity = parity xor (work and 0x01)
            work = work ushr 1
        }
        if (parity == 0) {
            keyByte = keyByte or 0x01
        }
        return keyByte.toByte()
    }
}
