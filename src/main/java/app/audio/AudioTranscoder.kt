/*
 * Applies trim, pitch and speed to an audio file with a single call into MediaUtils, which writes
 * AAC to the output path.
 */
package app.audio

import app.audio.export.MediaUtils

object AudioTranscoder {
    // MediaUtils resamples by one factor, which shifts pitch and speed together, so speed and pitch
    // are combined into it and the volume is left as it is.
    fun renderAudioEffect(
        sourcePath: String,
        outputPath: String,
        trimStartMs: Long,
        trimEndMs: Long,
        pitch: Double,
        speed: Double
    ): String {
        // Pitch 1.2 and speed 1.5, for example, resample by the one factor 1.8.
        MediaUtils.trimAudioToAac(sourcePath, outputPath, trimStartMs, trimEndMs, speed * pitch, 1.0)
        return outputPath
    }
}
