package com.quavivia.sstpserver

class PppHdlcFrameCollector {
    /**
     * A partial frame is kept here between accept calls until its closing flag arrives.
     */
    private val buffer = ArrayList<Byte>()

    fun accept(chunk: ByteArray): List<ByteArray> {
        val frames = ArrayList<ByteArray>()
        chunk.forEach { byte ->
            if ((byte.toInt() and 0xFF) == PppConstants.FRAME_DELIMITER) {
                // A flag ends the buffered frame and is not kept as the next frame's opener. A flag
                // on an empty buffer is kept as an opener, so a flag straight after it yields a
                // flag-only frame.
                if (buffer.isNotEmpty()) {
                    buffer.add(byte)
                    frames.add(buffer.toByteArray())
                    buffer.clear()
                } else {
                    buffer.add(byte)
                }
            } else {
                buffer.add(byte)
            }
        }
        return frames
    }

    fun clear() {
        buffer.clear()
    }
}
