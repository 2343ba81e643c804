/*
 * Wraps one render request as a Runnable for a background thread: it calls AudioTranscoder
 * synchronously and posts the outcome back through the activity.
 */
package app.audio.export

import android.app.Activity
import app.audio.AudioTranscoder
import io.flutter.plugin.common.MethodChannel

/** Renders off the main thread and answers the output path, or audio_render_failed, on the UI thread. */
class AudioEffectRenderTask(
    private val sourcePath: String,
    private val outputPath: String,
    private val trimStartMs: Long,
    private val trimEndMs: Long,
    private val pitch: Double,
    private val speed: Double,
    private val activity: Activity,
    private val result: MethodChannel.Result
) : Runnable {
    override fun run() {
        // Any Exception, such as one from a missing source file, becomes the error reply.
        try {
            val path = AudioTranscoder.renderAudioEffect(sourcePath, outputPath, trimStartMs, trimEndMs, pitch, speed)
            // The reply is posted to the UI thread rather than sent from the worker thread,
            // because Flutter results are answered on the main thread.
            activity.runOnUiThread { result.success(path) }
        } catch (error: Exception) {
            activity.runOnUiThread { result.error("audio_render_failed", error.message, null) }
        }
    }
}
