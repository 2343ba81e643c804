/*
 * Checks how PcmSampleBuffer turns raw PCM bytes into 16-bit samples. Each test starts from a
 * deliberately small ShortArray, so every call has to grow the array while writeIndex counts the
 * samples written.
 */
package app.audio.export

import android.media.AudioFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcmSampleBufferTest {
    /**
     * Copies only the first writeIndex entries, so spare capacity past the written samples never
     * enters a comparison.
     */
    private fun written(buffer: PcmSampleBuffer) = (buffer.samples as ShortArray).copyOf(buffer.writeIndex)

    @Test
    fun sixteenBitSamplesAreLittleEndianAndTheArrayDoubles() {
        val buffer = PcmSampleBuffer().apply { samples = ShortArray(2) }
        // Seven bytes give three little-endian samples: 01 00 is 1, FF FF is -1 and 00 80 is
        // Short.MIN_VALUE. The odd trailing byte adds no sample, and three samples overflow two
        // slots, so the array doubles to 4.
        buffer.writeSamples(ByteBuffer.wrap(byteArrayOf(1, 0, -1, -1, 0, -128, 9)), 7, AudioFormat.ENCODING_PCM_16BIT)
        assertArrayEquals(shortArrayOf(1, -1, Short.MIN_VALUE), written(buffer))
        assertEquals(4, (buffer.samples as ShortArray).size)
        // Six more samples need 9 slots, so 4 doubles twice, to 16.
        buffer.writeSamples(ByteBuffer.wrap(ByteArray(12)), 12, AudioFormat.ENCODING_PCM_16BIT)
        assertEquals(9, buffer.writeIndex)
        assertEquals(16, (buffer.samples as ShortArray).size)
    }

    @Test
    fun floatSamplesAreClampedAndScaled() {
        val buffer = PcmSampleBuffer().apply { samples = ShortArray(1) }
        val data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(-2f).putFloat(1f).putFloat(0f)
        buffer.writeSamples(data.flip(), 16, AudioFormat.ENCODING_PCM_FLOAT)
        // 0.5 × 32767 is 16383.5 and is expected as 16384; -2 is clamped to -1 and gives -32767,
        // not -32768.
        assertArrayEquals(shortArrayOf(16384, -32767, 32767, 0), written(buffer))
    }
}
