/*
 * Collects PCM audio as 16-bit samples in a growable ShortArray, appending at writeIndex on each
 * writeSamples call. Float input is converted to 16-bit, other encodings are copied as
 * little-endian shorts, and the array doubles in size until the new samples fit.
 */
package app.audio.export

import android.media.AudioFormat

import entries.Entry

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.roundToInt

class PcmSampleBuffer() {
    var samples: Any? = null
    /**
     * Index of the next sample slot; each stored sample advances it by one.
     */
    var writeIndex = 0

    constructor(writeIndex: Int, samples: Array<Entry>) : this() {
        this.writeIndex = writeIndex
        this.samples = samples
    }

    fun writeSamples(data: ByteBuffer, bytesRead: Int, pcmEncoding: Int) {
        // order() sets little-endian on data itself and returns it. Each read advances its
        // position, and bytesRead, not remaining, decides how many values are read.
        val order = data.order(ByteOrder.LITTLE_ENDIAN)
        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            // 32-bit float samples, clamped and scaled to 16-bit PCM.
            val count = bytesRead / 4
            val newSize = writeIndex + count
            if (newSize > (samples as ShortArray).size) {
                var length = (samples as ShortArray).size
                // For example, size 1024 with writeIndex 1000 and 100 new samples needs 1100, so
                // the length grows to 2048.
                while (length < newSize) length *= 2
                samples = (samples as ShortArray).copyOf(length)
            }
            repeat(count) {
                // For example, 0.5 gives 16383.5, rounded to 16384; 1.5 is clamped to 1.0 and
                // gives 32767, and -1.0 gives -32767.
                val value = order.float.coerceIn(-1.0f, 1.0f)
                (samples as ShortArray)[writeIndex++] =
                    (value * Short.MAX_VALUE).roundToInt().toShort()
            }
            return
        }

        // Any other encoding is read as 16-bit. A trailing odd byte is ignored because the
        // division truncates.
        val count = bytesRead / 2
        val newSize = writeIndex + count
        if (newSize > (samples as ShortArray).size) {
            var length = (samples as ShortArray).size
            while (length < newSize) length *= 2
            samples = (samples as ShortArray).copyOf(length)
        }
        repeat(count) {
            (samples as ShortArray)[writeIndex++] = order.short
        }
    }
}
