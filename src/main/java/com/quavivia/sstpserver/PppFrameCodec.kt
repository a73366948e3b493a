/*
 * Converts raw PPP frames to and from PppFrame values, and wraps or unwraps them in HDLC-like
 * framing with byte stuffing and a 16-bit FCS. Receiving runs decodeHdlcFrame, then decodePayload;
 * sending runs encodePayload, then encodeHdlcFrame. The object keeps no state, and both framing
 * directions share one FCS routine.
 */
package com.quavivia.sstpserver

object PppFrameCodec {
    fun decodePayload(payload: ByteArray): PppFrame {
        require(payload.size >= 2) {
            "PPP payload too short: ${payload.size}"
        }

        // The header is only looked for when at least four bytes exist, so a two- or three-byte
        // payload is always read from offset 0.
        val hasAddressControl = payload.size >= 4 && u16be(payload, 0) == PppConstants.HDLC_HEADER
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
            // An odd first byte is a compressed one-byte protocol, e.g. 0x21 gives protocol 0x21
            // and the payload starts one byte later.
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
            putU16(output, PppConstants.HDLC_HEADER)
        }
        putU16(output, frame.protocol)
        putBytes(output, frame.payload)
        return output.toByteArray()
    }

    fun encodeHdlcFrame(payload: ByteArray): ByteArray {
        val output = ArrayList<Byte>(payload.size + 6)
        output.add(PppConstants.FRAME_DELIMITER.toByte())
        var fcs = PppConstants.INIT_FCS16
        payload.forEach { byte ->
            val value = byte.toInt() and 0xFF
            appendEscaped(output, value)
            fcs = updateFcs(fcs, value)
        }
        // The FCS is computed over the unescaped bytes, then complemented and sent low byte first,
        // with each FCS byte escaped like payload data.
        val finalFcs = fcs xor 0xFFFF
        appendEscaped(output, finalFcs and 0xFF)
        appendEscaped(output, (finalFcs ushr 8) and 0xFF)
        output.add(PppConstants.FRAME_DELIMITER.toByte())
        return output.toByteArray()
    }

    fun decodeHdlcFrame(frame: ByteArray, verifyFcs: Boolean = false): ByteArray? {
        if (frame.size < 2) {
            return null
        }

        var start = 0
        var end = frame.size
        // Leading and trailing flags are both optional, so a frame with or without its opening
        // flag decodes the same way.
        if (u8(frame, start) == PppConstants.FRAME_DELIMITER) {
            start += 1
        }
        if (end > start && u8(frame, end - 1) == PppConstants.FRAME_DELIMITER) {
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
                unescaped.add((value xor PppConstants.ESCAPE_XOR).toByte())
                escaping = false
                continue
            }
            if (value == PppConstants.CONTROL_ESCAPE) {
                escaping = true
                continue
            }
            unescaped.add(value.toByte())
        }

        if (unescaped.size < 2) {
            return unescaped.toByteArray()
        }

        if (verifyFcs) {
            // Running the FCS over the payload plus the received FCS bytes ends at a fixed residue
            // when the frame is intact, so the sent value never has to be compared separately.
            var fcs = PppConstants.INIT_FCS16
            unescaped.forEach { byte ->
                fcs = updateFcs(fcs, byte.toInt() and 0xFF)
            }
            require(fcs == PppConstants.GOOD_FCS16) {
                "PPP FCS check failed: 0x${fcs.toString(16)}"
            }
        }

        return unescaped.subList(0, unescaped.size - 2).toByteArray()
    }

    private fun appendEscaped(output: MutableList<Byte>, value: Int) {
        // Every byte below 0x20 is escaped, together with the flag and escape bytes themselves, so
        // none of them can be mistaken for framing.
        if (value < 0x20 || value == PppConstants.FRAME_DELIMITER || value == PppConstants.CONTROL_ESCAPE) {
            output.add(PppConstants.CONTROL_ESCAPE.toByte())
            output.add((value xor PppConstants.ESCAPE_XOR).toByte())
        } else {
            output.add(value.toByte())
        }
    }

    /**
     * A bitwise CRC-16 step that processes the least significant bit first with the reversed
     * polynomial 0x8408.
     */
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
