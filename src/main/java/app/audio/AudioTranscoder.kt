package app.audio

import app.audio.export.MediaUtils

object AudioTranscoder {
    // MediaUtils resamples by speed and pitch combined, so both factors are handed on.
    fun renderAudioEffect(
        sourcePath: String,
        outputPath: String,
        trimStartMs: Long,
        trimEndMs: Long,
        pitch: Double,
        speed: Double
    ): String {
        MediaUtils.trimAudioToAac(sourcePath, outputPath, trimStartMs, trimEndMs, speed, pitch)
        return outputPath
    }
}
