/*
 * Drives MainActivity in Robolectric and plays the Dart side. It resets static state, sets up the
 * device, optionally stores consent, builds the activity, and then sends method calls over the
 * engine's messenger. Replies are collected in Answer. send only runs the main looper once, while
 * call and await keep running it until a reply lands, so work that replies later can be tested.
 */
package com.telvator.lmxmbk

import android.content.Context
import android.os.Looper
import app.audio.export.MediaUtils
import com.umeng.commonsdk.UMConfigure
import example.Device
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as Android does, with the device set up, and plays Dart's side. */
class AppHarness(consent: Boolean = false) {
    /** One call's reply: [value], [code, message, details], or null for notImplemented. */
    class Answer {
        /**
         * Tells "no reply yet" apart from a null reply, because envelope is null in both cases.
         */
        var replied = false
        var envelope: List<*>? = null
        /**
         * Needs a one-element success envelope; single() throws on a three-element error envelope
         * or an empty one, and !! throws on notImplemented.
         */
        val value get() = envelope!!.single()
        /**
         * Gives the error code only for a three-element envelope, and null for success or
         * notImplemented.
         */
        val error get() = envelope?.takeIf { it.size == 3 }?.get(0)
    }

    /**
     * This block is declared above controller on purpose. Kotlin runs init blocks and property
     * initialisers in textual order, so the reset and the consent are in place before MainActivity
     * starts.
     */
    init {
        // Clears the MediaUtils flags and the recorded UMConfigure calls, so counts start from
        // zero for each harness.
        MediaUtils.preInitDone = false
        MediaUtils.sdkInitDone = false
        UMConfigure.calls.clear()
        Device.setUp()
        if (consent) storeConsent()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.getFlutterEngine()!!

    /**
     * Uses the file name and "flutter." key prefix of Flutter's shared_preferences plugin.
     * commit() writes synchronously, so the very next read sees the flag.
     */
    fun storeConsent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
    }

    /** Sends the call and lets the main thread run; the answer may still be waiting. */
    fun send(method: String, arguments: Any? = null, channel: String = APP_CONTROL): Answer {
        val answer = Answer()
        // BinaryMessenger.send calls the channel's handler directly. A reply that arrives inside
        // that call, or later, sets replied and envelope.
        engine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments)) { reply ->
            answer.replied = true
            answer.envelope = reply as List<*>?
        }
        // Runs the tasks already posted to the main looper, which delivers any reply posted back
        // there.
        idle()
        return answer
    }

    fun call(method: String, arguments: Any? = null, channel: String = APP_CONTROL): Answer =
        await(send(method, arguments, channel))

    fun await(answer: Answer): Answer {
        // Polls every 5 ms and runs the main looper each time, so work on other threads can post
        // its reply. It gives up after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (!answer.replied && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle()
        }
        // Fails the test if the deadline passed with no reply.
        assertTrue("no answer", answer.replied)
        return answer
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val APP_CONTROL = "telvator_lmxmbk/app_control"
    }
}
