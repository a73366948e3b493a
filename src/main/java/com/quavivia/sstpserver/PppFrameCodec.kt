package com.quavivia.sstpserver

object PppFrameCodec {
    fun decodePayload(payload: ByteArray): PppFrame {
        require(payload.size >= 2) {
            "PPP payload too short: ${payload.size}"
        }

        // 0xFF03: HDLC address and control bytes
        val hasAddressControl = payload.size >= 4 && u16be(payload, 0) == 0xFF03
        // The 0xFF03 prefix is only recognised when at least 4 bytes are present.
        val protocolOffset = if (hasAddressControl) 2 else 0
        require(protocolOffset < payload.size) {
            "PPP protocol field missing"
        }

        val firstProtocolByte = u8(payload, protocolOffset)
        val protocolLength: Int
        // An even first byte means an uncompressed two-byte protocol field
        val protocol = if ((firstProtocolByte and 1) == 0) {
            require(protocolOffset + 2 <= payload.size) {
                "PPP two-byte protocol field truncated"
            }
            protocolLength = 2
            u16be(payload, protocolOffset)
        } else {
            // An odd first byte is a one-byte compressed protocol field, e.g. 0x21.
            protocolLength = 1
            firstProtocolByte
        }

        return PppFrame(
            protocol = protocol,
            payload = payload.copyOfRange(protocolOffset + protocolLength, payload.size),
            hasAddressControl = hasAddressControl,
        )
    }

    fun encodePayload(frame: PppFrame): ByteArray {
        val output = ArrayList<Byte>(frame.payload.size + 4)
        if (frame.hasAddressControl) {
            putU16(output, 0xFF03)
        }
        // The protocol is always written as two bytes, so a compressed field read by decodePayload
        // comes back uncompressed.
        putU16(output, frame.protocol)
        putBytes(output, frame.payload)
        return output.toByteArray()
    }

    fun encodeHdlcFrame(payload: ByteArray): ByteArray {
        val output = ArrayList<Byte>(payload.size + 6)
        output.add(0x7E.toByte())
        // The FCS is computed over the unescaped bytes and complemented at the end. Its low byte
        // is sent first.
        var fcs = 0xFFFF
        payload.forEach { byte ->
            val value = byte.toInt() and 0xFF
            appendEscaped(output, value)
            fcs = updateFcs(fcs, value)
        }
        val finalFcs = fcs xor 0xFFFF
        appendEscaped(output, finalFcs and 0xFF)
        appendEscaped(output, (finalFcs ushr 8) and 0xFF)
        output.add(0x7E.toByte())
        return output.toByteArray()
    }

    fun decodeHdlcFrame(frame: ByteArray, verifyFcs: Boolean = false): ByteArray? {
        if (frame.size < 2) {
            return null
        }

        var start = 0
        var end = frame.size
        // The opening and closing flags are both optional, so frames from PppHdlcFrameCollector
        // without a leading flag still decode.
        if (u8(frame, start) == 0x7E) {
            start += 1
        }
        if (end > start && u8(frame, end - 1) == 0x7E) {
            end -= 1
        }
        if (start >= end) {
            return null
        }

        val unescaped = ArrayList<Byte>(end - start)
        var escaping = false
        for (index in start until end) {
            val value = u8(frame, index)
            if (escaping) {
                unescaped.add((value xor 0x20).toByte())
                escaping = false
                continue
            }
            // A 0x7D as the last byte has nothing to escape and is dropped.
            if (value == 0x7D) {
                escaping = true
                continue
            }
            unescaped.add(value.toByte())
        }

        // Under 2 bytes there is no room for an FCS, so the bytes come back as they are.
        if (unescaped.size < 2) {
            return unescaped.toByteArray()
        }

        if (verifyFcs) {
            var fcs = 0xFFFF
            unescaped.forEach { byte ->
                fcs = updateFcs(fcs, byte.toInt() and 0xFF)
            }
            // 0xF0B8 is the residue of a frame with a valid FCS
            require(fcs == 0xF0B8) {
                "PPP FCS check failed: 0x${fcs.toString(16)}"
            }
        }

        // The last two bytes are always treated as the FCS and removed, even without verification.
        return unescaped.subList(0, unescaped.size - 2).toByteArray()
    }

    private fun appendEscaped(output: MutableList<Byte>, value: Int) {
        // Every byte below 0x20 is escaped, as well as the flag and escape bytes.
        if (value < 0x20 || value == 0x7E || value == 0x7D) {
            output.add(0x7D.toByte())
            output.add((value xor 0x20).toByte())
        } else {
            output.add(value.toByte())
        }
    }

    private fun updateFcs(current: Int, byte: Int): Int {
        var fcs = current xor byte
        repeat(8) {
            fcs = if ((fcs and 1) != 0) {
                (fcs ushr 1) xor 0x8408
            } else {
                fcs ushr 1
            }
        }
        return fcs and 0xFFFF
    }
}
