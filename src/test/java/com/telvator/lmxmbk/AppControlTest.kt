/*
 * Starts MainActivity through AppHarness and checks the window and task titles and which plugins
 * get attached, with and without stored privacy consent. It then answers each app-control method
 * the way Dart would. Consent lives in shared preferences, so it is written before start
 * (constructor flag) or between calls (storeConsent), and the tests look at how each timing
 * changes the result.
 */
package com.telvator.lmxmbk

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.github.dart_lang.jni.JniPlugin
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppControlTest {
    @Test
    fun startTitlesTheWindowAndTaskAndAttachesTheCorePlugins() {
        val app = AppHarness()
        assertEquals("示例熊猫宝库", app.activity.title)
        // The label given to setTaskDescription is read back from the activity's private
        // mTaskDescription field.
        val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(app.activity, "mTaskDescription")
        assertEquals("示例熊猫宝库", task.label)
        assertTrue(app.engine.plugins.has(JniPlugin::class.java))
        // Both jalrerex channels must already answer once start has finished, before any consent
        // is given.
        for (channel in listOf("jalrerex", "jalrerex_csj")) {
            assertEquals("Android ${Build.VERSION.RELEASE}", app.call("getPlatformVersion", channel = channel).value)
        }
        // Without consent neither the analytics plugin nor o1.f_2 is attached.
        assertFalse(app.engine.plugins.has(UmengCommonSdkPlugin::class.java))
        assertFalse(app.engine.plugins.has(o1.f_2::class.java))
    }

    @Test
    fun startWithStoredConsentAttachesTheExtraPlugins() {
        // The consent flag is written in the harness's init, before the activity is built, so
        // start already sees it.
        val app = AppHarness(consent = true)
        assertTrue(app.engine.plugins.has(UmengCommonSdkPlugin::class.java))
        assertTrue(app.engine.plugins.has(w1.a_2::class.java))
    }

    @Test
    fun buildNumberIsFixedAndUnknownMethodsAreNotImplemented() {
        val app = AppHarness()
        assertEquals("301", app.call("getAppBuildNumber").value)
        val unknown = app.call("noSuchMethod")
        // A null envelope is how a notImplemented reply shows up here.
        assertNull(unknown.envelope)
    }

    @Test
    fun umengInitialisesOnceOnlyAfterConsent() {
        val app = AppHarness()
        // Before consent, the call must fail with this code and leave UMConfigure untouched.
        assertEquals("privacy_not_agreed", app.call("prepareUmengAnalyticsInitialization").error)
        assertTrue(UMConfigure.calls.isEmpty())
        assertFalse(app.engine.plugins.has(UmengCommonSdkPlugin::class.java))

        // Consent is stored after start, so the next prepare call has to attach the plugin itself.
        app.storeConsent()
        assertNull(app.call("prepareUmengAnalyticsInitialization").value)
        // The repeated call also succeeds with null but must not run preInit or init again. Only
        // the policy grant is resubmitted on each call, hence the count of 2 below.
        assertNull(app.call("prepareUmengAnalyticsInitialization").value)
        assertTrue(app.engine.plugins.has(UmengCommonSdkPlugin::class.java))
        // "preInit" does not start with "init", so these two counts do not overlap.
        assertEquals(1, UMConfigure.calls.count { it.startsWith("preInit") })
        assertEquals(1, UMConfigure.calls.count { it.startsWith("init") })
        assertEquals(2, UMConfigure.calls.count { it == "submitPolicyGrantResult(true)" })
    }

    @Test
    fun openAppSettingsOpensTheDetailsOfThisPackage() {
        val app = AppHarness()
        assertEquals(true, app.call("openAppSettings").value)
        // Takes the intent that was started through the application.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.telvator.lmxmbk"), intent.data)
    }

    @Test
    fun moveTaskToBackgroundAnswersFalseOnceFinishing() {
        val app = AppHarness()
        assertEquals(true, app.call("moveTaskToBackground").value)
        assertTrue(shadowOf(app.activity).isTaskMovedToBack)
        // Once finish() has run, the activity is finishing, and the call must answer false.
        app.activity.finish()
        assertEquals(false, app.call("moveTaskToBackground").value)
    }

    @Test
    fun openExternalUrlViewsItOrAnswersFalse() {
        val app = AppHarness()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(false, app.call("openExternalUrl", mapOf("url" to "  ")).value)
        assertEquals(true, app.call("openExternalUrl", mapOf("url" to "https://example.com/a")).value)
        val intent = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/a"), intent.data)

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. The test expects the call to turn that into false.
        application.checkActivities(true)
        assertEquals(false, app.call("openExternalUrl", mapOf("url" to "https://example.com/b")).value)
    }
}
