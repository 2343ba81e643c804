/*
 * Drives MediaDispatcher through its own channel on AppHarness's engine. It checks the build
 * number, the consent gate on the SDK start-up, a speech preview that needs the device to finish
 * initialising, a failing render and an unknown method.
 */
package app.audio.export

import com.telvator.lmxmbk.AppHarness
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import example.Device
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MediaDispatcherTest {
    @Test
    fun olderHandlerRunsThroughMainActivitysMembers() {
        val app = AppHarness()
        // The dispatcher is registered under its own channel name, so it is called apart from the
        // app's own handlers.
        MethodChannel(app.engine.dartExecutor.binaryMessenger, "older")
            .setMethodCallHandler(MediaDispatcher(0, app.activity, app.engine))
        assertEquals("301", app.call("getAppBuildNumber", channel = "older").value)

        // Before consent the start-up is refused; after storeConsent it succeeds, registers the
        // plugin and calls init exactly once.
        assertEquals("privacy_not_agreed", app.call("prepareUmengAnalyticsInitialization", channel = "older").error)
        app.storeConsent()
        assertNull(app.call("prepareUmengAnalyticsInitialization", channel = "older").value)
        assertTrue(app.engine.plugins.has(UmengCommonSdkPlugin::class.java))
        assertEquals(1, UMConfigure.calls.count { it.startsWith("init") })

        // send returns before the reply, because the preview waits for onInit, which Device then
        // triggers.
        val preview = app.send("speakVoicePreview", mapOf("kind" to "robot"), "older")
        Device.initialiseTextToSpeech()
        assertEquals(true, app.await(preview).value)
        // The robot kind speaks a fixed greeting.
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        val render = mapOf("sourcePath" to "/missing.wav", "outputPath" to "/tmp/out.m4a")
        // The missing source makes the background render throw, which comes back as
        // audio_render_failed.
        assertEquals("audio_render_failed", app.call("renderAudioEffect", render, "older").error)
        // An unknown method answers notImplemented, which is a null envelope.
        assertNull(app.call("noSuchMethod", channel = "older").envelope)
    }
}
