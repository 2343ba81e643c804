// The start example: Robolectric launches the app's launcher activity from the manifest, as
// Android does, and this plays the Dart side. It reads calls from the file named by -Dcalls, one a
// line: "CHANNEL METHOD [JSON arguments]", sends each over the engine's messenger, and prints the
// answer and what the app showed. Lines that begin with "!" stand for what Dart or the device does:
//   !consent                     Dart stores the privacy consent flag
//   !permission grant|deny       the user answers the permission dialog
//   !download-done FILE          the last download finishes with FILE's bytes
//   !download-failed             the last download fails
//   !sdk N                       the device reports API level N
package example

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * Drives the launched app from a script of calls, as a JUnit test that main can also run on its
 * own. run boots the manifest's launcher activity and takes its Flutter engine's messenger, then
 * for each script line either fakes a device event through Device or sends a method call and waits
 * for the reply. After every line it drains the main looper and prints what changed since the line
 * before: a new toast, new UMConfigure calls and newly started activities. The WavExtractor shadow
 * stands in for MediaExtractor, so the app can read WAV files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavExtractor::class])
class StartApp {
    /**
     * The permission request already answered by a !permission line; call stops waiting early only
     * for a request that is not this one.
     */
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        // Runs before launch, so the voices and codecs exist before the app can use them.
        Device.setUp()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start and resume, which brings up the Flutter
        // engine whose messenger is used below.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val messenger = (activity as FlutterActivity).getFlutterEngine()!!.dartExecutor.binaryMessenger
        println("started ${launch.component!!.shortClassName}: ${activity.title}")
        // Baselines, so that only toasts and UMConfigure calls made by the current line are
        // printed.
        var toasts = ShadowToast.shownToastCount()
        var umengCalls = UMConfigure.calls.size
        val lines = File(System.getProperty("calls")).readLines().map { it.trim() }
        // Lines are trimmed, and blank lines and lines starting with # are skipped as comments.
        for (line in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            if (line.startsWith("!")) device(activity, line) else call(activity, messenger, line)
            // Drains the main-thread work the line queued, so its effects show before they are
            // reported.
            shadowOf(Looper.getMainLooper()).idle()
            // Only the latest toast's text is printed, even if the line showed several.
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            UMConfigure.calls.drop(umengCalls).forEach { println("  umeng: $it") }
            umengCalls = UMConfigure.calls.size
            // Pops every activity start recorded since the last check, so each one is printed
            // once.
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                println("  started: ${started.toUri(0)}")
            }
        }
    }

    private fun device(activity: Activity, line: String) {
        val words = line.split(Regex("\\s+"))
        // Dispatches on the first word; !consent writes flutter.privacy_consent_agreed to
        // FlutterSharedPreferences, the file and key prefix the Flutter shared_preferences plugin
        // reads. !download-done and !sdk throw when their word is missing, while !permission
        // without a word counts as deny.
        when (words[0]) {
            "!consent" -> activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
            "!permission" -> {
                // Recorded before answering, because lastRequestedPermission can still return this
                // request after it is answered, and call compares against it.
                answeredRequest = shadowOf(activity).lastRequestedPermission
                Device.answerPermission(activity, words.getOrNull(1) == "grant")
            }
            "!download-done" -> Device.finishDownload(activity, File(words[1]))
            "!download-failed" -> Device.finishDownload(activity, null)
            "!sdk" -> Device.setSdk(words[1].toInt())
            else -> println("  unknown device line")
        }
    }

    private fun call(activity: Activity, messenger: BinaryMessenger, line: String) {
        // Splits into at most three parts so the JSON arguments may contain spaces: for example
        // "ch play {"a": 1}" gives channel ch, method play and the JSON text.
        val parts = line.split(Regex("\\s+"), 3)
        // The JSON becomes plain maps, lists and nulls; a line with no third part sends null
        // arguments.
        val arguments = parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
        var answered = false
        // The reply callback sets answered; it may run at once or during a later looper pass.
        messenger.send(parts[0], MethodCall(parts[1], arguments)) { reply ->
            answered = true
            println("  ${describe(reply)}")
        }
        // Waits up to 30 seconds, pumping the looper every 5 ms, because a reply can come from
        // background work posted back to the UI thread.
        val deadline = System.currentTimeMillis() + 30_000
        while (!answered && System.currentTimeMillis() < deadline) {
            val request = shadowOf(activity).lastRequestedPermission
            // A new permission dialog means the app is waiting on the user, so control goes back
            // to the script, whose next !permission line answers it.
            if (request != null && request !== answeredRequest) break
            // Completes any newly created speech engine, so a preview waiting on onInit can reply.
            Device.initialiseTextToSpeech()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A reply that comes later is still printed by the callback when it arrives.
        if (!answered) println("  (no answer yet)")
    }

    private fun describe(reply: Any?): String {
        // A null reply means the handler answered notImplemented; a one-element list holds the
        // success value, and otherwise the first two elements are the error code and message.
        val envelope = reply as List<*>? ?: return "notImplemented"
        return if (envelope.size == 1) "${envelope[0]}" else "error ${envelope[0]}: ${envelope[1]}"
    }

    /**
     * Converts recursively, so {"a":[1,null]} becomes a map from a to the list [1, null].
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSONObject.NULL is a sentinel object, so it must become a real null here.
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the single test through JUnit so that Robolectric's runner sets up the Android
            // environment, printing each failure's trace and exiting with 1 on any failure.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
