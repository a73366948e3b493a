package com.quavivia.sstpserver

import org.bouncycastle.crypto.digests.MD4Digest

/**
 * MD4 (RFC 1320), which the JDK does not ship; MS-CHAPv2 needs it for NT password hashes.
 */
internal object Md4 {
    fun digest(message: ByteArray): ByteArray {
        val md4 = MD4Digest()
        md4.update(message, 0, message.size)
        return ByteArray(md4.digestSize).also { md4.doFinal(it, 0) }
    }
}
