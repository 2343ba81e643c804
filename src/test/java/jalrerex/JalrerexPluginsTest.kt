/*
 * Checks that JalrerexPlugin and JalrerexCsjPlugin each answer getPlatformVersion on their own
 * channel, give notImplemented for other methods, and drop their handler when detached. The attach
 * and detach check runs on a separate messenger, so the harness engine keeps its handlers.
 */
package jalrerex

import android.os.Build
import com.telvator.lmxmbk.AppHarness
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import jalrerex.csj.JalrerexCsjPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JalrerexPluginsTest {
    @Test
    fun eachPluginAnswersOnItsOwnChannelUntilDetached() {
        val app = AppHarness()
        val plugins = listOf(JalrerexPlugin() to "jalrerex", JalrerexCsjPlugin() to "jalrerex_csj")
        for ((plugin, channel) in plugins) {
            assertEquals("Android ${Build.VERSION.RELEASE}", app.call("getPlatformVersion", channel = channel).value)
            val other = app.call("getBatteryLevel", channel = channel)
            // An unhandled method arrives as a null envelope, that is, notImplemented.
            assertNull(other.envelope)

            val messenger = BinaryMessenger()
            val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
            plugin.onAttachedToEngine(binding)
            plugin.onDetachedFromEngine(binding)
            // "none" separates "no callback ran" from a null reply.
            var reply: Any? = "none"
            messenger.send(channel, MethodCall("getPlatformVersion", null)) { reply = it }
            // With the handler removed, the messenger replies null, which overwrites the "none"
            // value.
            assertNull(reply)
        }
    }
}
