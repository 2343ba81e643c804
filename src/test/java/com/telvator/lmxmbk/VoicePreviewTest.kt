/*
 * Tests the voice preview calls against Robolectric's TextToSpeech shadow. The first call creates
 * the engine and holds its reply until Device.initialiseTextToSpeech delivers onInit; later calls
 * reuse that engine and answer at once. Each kind sets its own pitch and rate and chooses a voice,
 * and a failed engine or no Chinese voice gives false.
 */
package com.telvator.lmxmbk

import android.os.Bundle
import android.speech.tts.TextToSpeech
import example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoicePreviewTest {
    /**
     * The most recently created engine; !! fails the test if none has been created.
     */
    private fun engine() = ShadowTextToSpeech.getLastTextToSpeechInstance()!!

    /** The pitch and rate the engine was set to, in hundredths. */
    private fun tuning(engine: TextToSpeech): Pair<Int, Int> {
        // Reads the engine's private mParams bundle, where pitch and rate are kept as hundredths,
        // so a pitch of 0.52 is stored as 52.
        val params = ReflectionHelpers.getField<Bundle>(engine, "mParams")
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH) to params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE)
    }

    @Test
    fun previewAnswersOnceTheEngineIsReadyThenSpeaksAtOnce() {
        val app = AppHarness()
        // The reply waits for onInit, so it has not arrived yet.
        val first = app.send("speakVoicePreview", mapOf("text" to "欢迎", "kind" to "deep"))
        assertFalse(first.replied)
        Device.initialiseTextToSpeech()
        assertEquals(true, app.await(first).value)
        val engine = engine()
        assertEquals("欢迎", shadowOf(engine).lastSpokenText)
        assertEquals("cmn-cn-x-male", shadowOf(engine).currentVoice.name)
        // For "deep": pitch 0.52 and rate 0.78.
        assertEquals(52 to 78, tuning(engine))

        // Blank text falls back to the default text checked below, and the engine created earlier
        // is reused.
        assertEquals(true, app.call("speakVoicePreview", mapOf("text" to " ")).value)
        assertSame(engine, engine())
        assertEquals("你好", shadowOf(engine).lastSpokenText)

        assertEquals(true, app.call("stopVoicePreview").value)
        assertTrue(shadowOf(engine).isStopped)
    }

    @Test
    fun eachKindSetsItsPitchAndRate() {
        val app = AppHarness()
        // Only creates the engine; this reply is never awaited.
        app.send("speakVoicePreview")
        Device.initialiseTextToSpeech()
        // Pairs are (pitch, rate) in hundredths; "plain" leaves both at 1.0.
        val expected = mapOf("sweet" to (155 to 102), "robot" to (92 to 72), "deep" to (52 to 78), "plain" to (100 to 100))
        for ((kind, tuning) in expected) {
            assertEquals(true, app.call("speakVoicePreview", mapOf("kind" to kind)).value)
            assertEquals(kind, tuning, tuning(engine()))
        }
    }

    @Test
    fun deepPrefersAnOfflineMaleMainlandVoice() {
        // Each added voice is ruled out, by network, Taiwan locale or US locale. The expected
        // voice is not among those added here.
        ShadowTextToSpeech.addVoice(Device.voice("cmn-cn-network-male", setOf("male"), network = true))
        ShadowTextToSpeech.addVoice(Device.voice("cmn-tw-x-male", setOf("male"), Locale.TAIWAN))
        ShadowTextToSpeech.addVoice(Device.voice("en-us-x-male", setOf("male"), Locale.US))
        val app = AppHarness()
        app.send("speakVoicePreview", mapOf("kind" to "deep"))
        Device.initialiseTextToSpeech()
        assertEquals("cmn-cn-x-male", shadowOf(engine()).currentVoice.name)
    }

    @Test
    fun previewAnswersFalseWithoutChineseOrWhenTheEngineFails() {
        val app = AppHarness()
        val failed = app.send("speakVoicePreview")
        Device.initialiseTextToSpeech(TextToSpeech.ERROR)
        assertEquals(false, app.await(failed).value)

        // Clears the shadow's static state, so the next engine is new and has no Chinese voice to
        // offer.
        ShadowTextToSpeech.reset()
        val noChinese = app.send("speakVoicePreview")
        Device.initialiseTextToSpeech()
        assertEquals(false, app.await(noChinese).value)
    }
}
