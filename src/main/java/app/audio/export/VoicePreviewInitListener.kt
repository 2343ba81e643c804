/*
 * Bridges a TextToSpeech engine's init callback to a pending Flutter reply, reading the engine
 * from MainActivity's tts field rather than holding a reference of its own.
 */
package app.audio.export

import android.speech.tts.TextToSpeech
import com.telvator.lmxmbk.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Speaks the preview once the new engine has initialised. The result is answered exactly once, on
 * the UI thread, with the speak outcome or with false.
 */
class VoicePreviewInitListener(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
    private val kind: String,
    private val text: String
) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // The engine is read inside the posted block, so a tts field that is null at that moment
        // answers false instead of throwing.
        activity.runOnUiThread {
            val engine = activity.tts
            // A failed status answers false without setting ttsReady.
            if (status == TextToSpeech.SUCCESS && engine != null) {
                activity.ttsReady = true
                result.success(activity.speakText(engine, kind, text))
            } else {
                result.success(false)
            }
        }
    }
}
