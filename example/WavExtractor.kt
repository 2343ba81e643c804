// The device's media extractor for the start example and the tests: it offers a WAV file's PCM
// as one decodable audio/raw track, in chunks with their sample times, which Robolectric's own
// extractor shadow lacks. Any other file has no track.
package example

import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Replaces MediaExtractor under Robolectric with a parser that reads the whole file at
 * setDataSource and then serves it by byte position. setDataSource fills format, pcm, frameSize
 * and sampleRate. seekTo, readSampleData and advance move position through pcm in chunks of at
 * most CHUNK_FRAMES frames, and getSampleTime turns the position back into microseconds.
 * readSampleData must be followed by advance, which steps by exactly the bytes last read. A file
 * that fails the checks leaves format null, so getTrackCount answers 0.
 */
@Implements(MediaExtractor::class)
open class WavExtractor {
    private var format: MediaFormat? = null
    private var pcm = ByteArray(0)
    /**
     * These defaults keep the divisions in getSampleTime free of zero before any file has been
     * set.
     */
    private var frameSize = 2
    private var sampleRate = 1
    private var position = 0
    /**
     * Bytes handed out by the last readSampleData; advance steps by this amount.
     */
    private var lastRead = 0

    @Implementation
    protected open fun setDataSource(path: String) {
        val wav = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A file shorter than 12 bytes, or without the two expected header words at offsets 0 and
        // 8, gives no track.
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return
        var offset = 12
        var encoding = 0
        var channels = 1
        // Walks the chunks: each has an id, a little-endian size and a body, and a chunk header
        // cut off by the end of the file ends the walk.
        while (offset + 8 <= wav.limit()) {
            val id = wav.getInt(offset)
            val size = wav.getInt(offset + 4)
            val body = offset + 8
            if (id == 0x20746d66) {
                val tag = wav.getShort(body).toInt()
                channels = wav.getShort(body + 2).toInt()
                sampleRate = wav.getInt(body + 4)
                val bits = wav.getShort(body + 14).toInt()
                // Two channels of 16 bits, for example, give 4-byte frames.
                frameSize = channels * bits / 8
                // Only 16-bit integer and 32-bit float PCM are accepted; any other tag or width
                // returns with no track.
                encoding = when {
                    tag == 1 && bits == 16 -> AudioFormat.ENCODING_PCM_16BIT
                    tag == 3 && bits == 32 -> AudioFormat.ENCODING_PCM_FLOAT
                    else -> return
                }
            } else if (id == 0x61746164 && encoding != 0) {
                // The data chunk counts only once a format chunk has set encoding, and a size that
                // runs past the file is cut at the file's end.
                pcm = wav.array().copyOfRange(body, minOf(body + size, wav.limit()))
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels)
                    .apply { setInteger(MediaFormat.KEY_PCM_ENCODING, encoding) }
                return
            }
            // An odd size is followed by a pad byte, so a 5-byte body puts the next chunk 6 bytes
            // on.
            offset = body + size + (size and 1)
        }
    }

    @Implementation
    protected open fun getTrackCount(): Int = if (format == null) 0 else 1

    /**
     * Throws a NullPointerException when no track was found, so check getTrackCount first.
     */
    @Implementation
    protected open fun getTrackFormat(index: Int): MediaFormat = format!!

    @Implementation
    protected open fun selectTrack(index: Int) {}

    @Implementation
    protected open fun seekTo(timeUs: Long, mode: Int) {
        // Rounds down to a whole frame: at 8000 Hz with 2-byte frames, 1500 µs gives 12 frames, so
        // 24 bytes; a time past the end clamps to pcm.size.
        position = (timeUs * sampleRate / 1_000_000 * frameSize).toInt().coerceIn(0, pcm.size)
    }

    /**
     * Position 24 with 2-byte frames at 8000 Hz gives 12 frames, so 1500 µs; -1 marks the end of
     * the data.
     */
    @Implementation
    protected open fun getSampleTime(): Long =
        if (position >= pcm.size) -1 else position / frameSize * 1_000_000L / sampleRate

    @Implementation
    protected open fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (position >= pcm.size) return -1
        // A chunk is at most 400 frames, further limited by the room left in the buffer after
        // offset and by the bytes that remain.
        lastRead = minOf(CHUNK_FRAMES * frameSize, buffer.capacity() - offset, pcm.size - position)
        buffer.position(offset)
        buffer.put(pcm, position, lastRead)
        return lastRead
    }

    @Implementation
    protected open fun advance(): Boolean {
        // Calling advance twice without a read in between leaves position where it is, since
        // lastRead is reset to 0.
        position += lastRead
        lastRead = 0
        return position < pcm.size
    }

    companion object {
        const val CHUNK_FRAMES = 400
    }
}
