/*
 * Encodes and decodes the options area of a TCP header. toByteArray writes each set option in a
 * fixed order, trims SACK blocks to fit the 40-byte option space and pads with end-of-list bytes
 * to a 4-byte boundary. parse walks the kind and length fields, keeps recognised options that have
 * their expected lengths, and stops at end-of-list or at malformed input.
 */
package com.quavivia.sstpserver

data class TcpOptions(
    val maximumSegmentSize: Int? = null,
    val sackPermitted: Boolean = false,
    val sackBlocks: List<TcpSackBlock> = emptyList(),
    val windowScale: Int? = null,
    val timestamp: TcpTimestampOption? = null
) {
    /**
     * Sequence edges and timestamps are written through toInt, which keeps the low 32 bits of each
     * Long.
     */
    fun toByteArray(): ByteArray {
        val bytes = mutableListOf<Byte>()
        maximumSegmentSize?.let { mss ->
            bytes += OPTION_MSS.toByte()
            bytes += 4.toByte()
            bytes.putU16(mss)
        }
        windowScale?.let { scale ->
            bytes += OPTION_WINDOW_SCALE.toByte()
            bytes += 3.toByte()
            // A requested scale of 20 is sent as 14.
            bytes += scale.coerceIn(0, MAX_WINDOW_SCALE).toByte()
        }
        if (sackPermitted) {
            bytes += OPTION_SACK_PERMITTED.toByte()
            bytes += 2.toByte()
        }
        timestamp?.let {
            bytes += OPTION_TIMESTAMP.toByte()
            bytes += 10.toByte()
            bytes.putU32(it.value.toInt())
            bytes.putU32(it.echo.toInt())
        }
        if (sackBlocks.isNotEmpty()) {
            // Only as many blocks as still fit into the option space after the kind and length bytes.
            val maxBlocks = ((MAX_OPTION_BYTES - bytes.size - 2) / 8).coerceIn(0, MAX_SACK_BLOCKS)
            // With MSS, window scale, SACK-permitted and timestamp already written (19 bytes), (40
            // - 19 - 2) / 8 leaves room for 2 blocks; with no other option set, the limit is 4.
            val blocks = sackBlocks.take(maxBlocks)
            if (blocks.isNotEmpty()) {
                bytes += OPTION_SACK.toByte()
                bytes += (2 + blocks.size * 8).toByte()
                blocks.forEach { block ->
                    bytes.putU32(block.leftEdge.toInt())
                    bytes.putU32(block.rightEdge.toInt())
                }
            }
        }
        // For example, 19 bytes grow to 20. parse stops at the first end-of-list byte, so the
        // padding is never read as an option.
        while (bytes.size % 4 != 0) {
            bytes += OPTION_END.toByte()
        }
        return bytes.toByteArray()
    }

    companion object {
        private const val OPTION_END = 0
        private const val OPTION_NOP = 1
        private const val OPTION_MSS = 2
        private const val OPTION_WINDOW_SCALE = 3
        private const val OPTION_SACK_PERMITTED = 4
        private const val OPTION_SACK = 5
        private const val OPTION_TIMESTAMP = 8
        private const val MAX_OPTION_BYTES = 40
        private const val MAX_SACK_BLOCKS = 4
        private const val MAX_WINDOW_SCALE = 14

        /**
         * A repeated option overwrites the earlier value, except SACK, whose blocks accumulate
         * across options.
         */
        fun parse(bytes: ByteArray): TcpOptions {
            var offset = 0
            var maximumSegmentSize: Int? = null
            var sackPermitted = false
            val blocks = mutableListOf<TcpSackBlock>()
            var windowScale: Int? = null
            var timestamp: TcpTimestampOption? = null
            while (offset < bytes.size) {
                val kind = bytes.u8(offset)
                if (kind == OPTION_END) {
                    break
                }
                if (kind == OPTION_NOP) {
                    offset += 1
                    continue
                }
                // A kind byte with no room left for its length byte ends parsing.
                if (offset + 1 >= bytes.size) {
                    break
                }
                val length = bytes.u8(offset + 1)
                // A length under 2 cannot cover its own kind and length bytes, and an option
                // running past the array end cannot be read, so either case stops parsing.
                if (length < 2 || offset + length > bytes.size) {
                    break
                }
                when {
                    kind == OPTION_MSS && length == 4 -> {
                        maximumSegmentSize = bytes.u16be(offset + 2)
                    }

                    kind == OPTION_WINDOW_SCALE && length == 3 -> {
                        windowScale = bytes.u8(offset + 2).coerceAtMost(MAX_WINDOW_SCALE)
                    }

                    kind == OPTION_SACK_PERMITTED && length == 2 -> {
                        sackPermitted = true
                    }

                    // A length of 18, for example, holds two 8-byte blocks.
                    kind == OPTION_SACK && length >= 10 && (length - 2) % 8 == 0 -> {
                        var blockOffset = offset + 2
                        while (blockOffset + 7 < offset + length) {
                            blocks += TcpSackBlock(
                                leftEdge = bytes.u32be(blockOffset),
                                rightEdge = bytes.u32be(blockOffset + 4)
                            )
                            blockOffset += 8
                        }
                    }

                    kind == OPTION_TIMESTAMP && length == 10 -> {
                        timestamp = TcpTimestampOption(
                            value = bytes.u32be(offset + 2),
                            echo = bytes.u32be(offset + 6)
                        )
                    }
                }
                // Options with an unknown kind or an unexpected length are skipped by their
                // length.
                offset += length
            }
            return TcpOptions(
                maximumSegmentSize = maximumSegmentSize,
                sackPermitted = sackPermitted,
                sackBlocks = blocks,
                windowScale = windowScale,
                timestamp = timestamp
            )
        }
    }
}
