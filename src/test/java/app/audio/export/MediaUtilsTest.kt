/*
 * Tests MediaUtils's many static helpers under Robolectric, so Android classes work. Each test
 * covers one group: web view message channels, choosing a trusted activity by signing digest,
 * loading a plugin adapter, debug logging, numeric bounds, collections and text, resource
 * handling, and coroutine and channel helpers. Several helpers write static state in MediaUtils,
 * TrustedPackages and AdapterUtils, so resetStatics puts it back after every test to keep the
 * tests independent of their order.
 */
package app.audio.export

import adapter.AdapterUtils
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.display.DisplayManager
import android.net.http.SslCertificate
import android.util.Log
import android.util.SparseArray
import android.webkit.WebView
import auth.TrustedPackages
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBridgeWrapper
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import loader.LoaderCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.Closeable
import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.function.Function
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

@RunWith(RobolectricTestRunner::class)
class MediaUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Statics outlive a single test, so every static a test may set is reset here.
     */
    @After
    fun resetStatics() {
        MediaUtils.debugLogging = false
        TrustedPackages.signatures.clear()
        AdapterUtils.canLog = false
    }

    /**
     * The reply is read right after send, so only a handler that answers synchronously is seen,
     * and otherwise "no reply" stays; a null answer is what a channel gives once its handler is
     * cleared.
     */
    private fun send(messenger: BinaryMessenger, channel: String, message: Any?): Any? {
        var answer: Any? = "no reply"
        messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", message) { answer = it }
        return answer
    }

    @Test
    fun webViewChannelsCallTheAndroidObjectsUntilClearedByANullApi() {
        val messenger = BinaryMessenger()
        val api = y1.j_2(y1.Registrar(context))
        MediaUtils.setupWebSettings(messenger, api)
        MediaUtils.setupSslCertificateDName(messenger, api)
        MediaUtils.setupFlutterAssetManager(messenger, api)
        val settings = WebView(context).settings
        // A successful reply is a one-element list holding the value, which is null for a void
        // method.
        assertEquals(listOf(null), send(messenger, "WebSettings.setJavaScriptEnabled", listOf(settings, true)))
        assertTrue(settings.javaScriptEnabled)
        assertEquals(listOf(settings.userAgentString), send(messenger, "WebSettings.getUserAgentString", listOf(settings)))
        // A wrong argument type does not throw out of send; the reply is an error list whose first
        // element is the exception class's simple name.
        val failure = send(messenger, "WebSettings.setTextZoom", listOf(settings, "large")) as List<*>
        assertEquals("ClassCastException", failure[0])
        // issuedTo parses the distinguished name, so getUName answers its OU part.
        @Suppress("DEPRECATION")
        val name = SslCertificate("CN=example.com, O=Example, OU=Web", "CN=ca", Date(), Date()).issuedTo
        assertEquals(listOf("Web"), send(messenger, "SslCertificateDName.getUName", listOf(name)))
        val asset = listOf(context.assets, "logo.png")
        // The asset name is resolved under flutter_assets/.
        assertEquals(listOf("flutter_assets/logo.png"), send(messenger, "FlutterAssetManager.getAssetFilePathByName", asset))

        // Setting up again with a null api unregisters each handler, so every send then gets a
        // null reply.
        MediaUtils.setupWebSettings(messenger, null)
        MediaUtils.setupSslCertificateDName(messenger, null)
        MediaUtils.setupFlutterAssetManager(messenger, null)
        assertNull(send(messenger, "WebSettings.setJavaScriptEnabled", listOf(settings, false)))
        assertNull(send(messenger, "SslCertificateDName.getUName", listOf(name)))
        assertNull(send(messenger, "FlutterAssetManager.getAssetFilePathByName", asset))
    }

    /**
     * Uses the same hex form as AdapterUtils.digest, so the registry values match what the code
     * computes.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Gives a package one signer with the given bytes and an activity that an empty-action Intent
     * resolves, optionally guarded by a permission.
     */
    private fun installActivity(packageName: String, signer: String, permission: String? = null) {
        val signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.toByteArray()))) }
        val packageManager = shadowOf(context.packageManager)
        // The test's own package already exists, so only its signing info is replaced.
        if (packageName == context.packageName) {
            packageManager.getInternalMutablePackageInfo(packageName).signingInfo = signingInfo
        } else {
            packageManager.installPackage(PackageInfo().also {
                it.packageName = packageName
                it.signingInfo = signingInfo
                it.applicationInfo = ApplicationInfo().also { app -> app.packageName = packageName }
            })
        }
        // Every activity is registered for Intent(""), so a single query finds them all.
        packageManager.addResolveInfoForIntent(Intent(""), ResolveInfo().also {
            it.activityInfo = ActivityInfo().also { activity ->
                activity.packageName = packageName
                activity.name = "$packageName.Entry"
                activity.permission = permission
            }
        })
    }

    @Test
    fun findTargetIntentTakesATrustedSignedPermittedActivityOfAnotherAppInRegistryOrder() {
        // Candidates differ in digest, activity permission, registry entry and ownership, so each
        // rule of the choice rules one of them out.
        installActivity("com.trusted.one", "good")
        installActivity("com.trusted.two", "good")
        installActivity("com.trusted.forged", "bad")
        installActivity("com.trusted.locked", "good", "com.example.permission.SECRET")
        installActivity("com.stranger", "good")
        installActivity(context.packageName, "good")
        // Registry keys are regexes and values the hex digest of the signer bytes; the dots of the
        // own package name are escaped so that they match literally.
        TrustedPackages.signatures["com\\.trusted\\..*"] = hex("good".toByteArray())
        TrustedPackages.signatures[context.packageName.replace(".", "\\.")] = hex("good".toByteArray())
        // Only the map's keys matter here; the values are empty.
        fun find(vararg patterns: String) =
            MediaUtils.findTargetIntent(context, LinkedHashMap(patterns.associateWith { "" }), false)?.component?.packageName

        // Request order beats install order: two is asked for first, so it wins over one.
        assertEquals("com.trusted.two", find("com\\.trusted\\.two", "com\\.trusted\\..*"))
        // locked needs a permission and forged has the wrong digest, which leaves one.
        assertEquals("com.trusted.one", find("com\\.trusted\\.(locked|forged|one)"))
        // stranger has no registry entry, and the app's own package is never chosen even though it
        // is registered and signed, so nothing matches.
        assertNull(find("com\\.trusted\\.(locked|forged)", "com\\.stranger", "com\\.telvator\\..*"))
    }

    @Test
    fun loadPluginAdapterHandsTheValueSetToTheFactoryOrUsesTheOriginLoader() {
        var originLoads = 0
        val callback = object : LoaderCallback {
            override fun useOriginLoader() {
                originLoads++
            }
        }
        val valueSets = ArrayList<SparseArray<Any?>>()
        // The factory records each value set it is handed, so the list's size shows how often the
        // adapter path ran.
        val factory = Function<SparseArray<Any?>, Any?> { valueSets.add(it) }
        // The v2 load type together with a context takes the adapter path, and load_can_log is
        // copied into AdapterUtils.canLog.
        val v2 = MediationAdSlotValueSet(mapOf("load_type" to "load_plugin_gdt_adapter_v2", "load_can_log" to true))
        val bridge = Any()
        MediaUtils.loadPluginAdapter(context, v2, factory, AdnAdapterBridgeWrapper(bridge), callback)
        assertEquals(0, originLoads)
        // The same bridge object and context come through by identity under the asserted keys,
        // along with the name gdt.
        assertSame(bridge, valueSets.single()[10010])
        assertSame(context, valueSets.single()[10000])
        assertEquals("gdt", valueSets.single()[10011])
        assertTrue(AdapterUtils.canLog)

        // Any other load type, or a null context, falls back to useOriginLoader without calling
        // the factory.
        MediaUtils.loadPluginAdapter(context, MediationAdSlotValueSet(mapOf("load_type" to "v1")), factory, null, callback)
        MediaUtils.loadPluginAdapter(null, v2, factory, null, callback)
        assertEquals(2, originLoads)
        assertEquals(1, valueSets.size)
        // canLog is still true after the fallback calls, while a null value set turns it off.
        assertTrue(AdapterUtils.canLog)
        MediaUtils.loadPluginAdapter(context, null, null, null, callback)
        assertFalse(AdapterUtils.canLog)
    }

    @Test
    fun logsOnlyWhileDebugLoggingIsOnWithTheNonNullArgsJoined() {
        // With debugLogging off, neither call writes a log with an oauth_ tag.
        MediaUtils.logDebug("load", "quiet")
        MediaUtils.logException(IllegalStateException("quiet"))
        assertTrue(ShadowLog.getLogs().none { it.tag.startsWith("oauth_") })

        MediaUtils.debugLogging = true
        // The tag is oauth_ plus the first argument, and the remaining arguments are joined with |
        // with nulls dropped, so a, 3, null, b gives a|3|b.
        MediaUtils.logDebug("load", "a", 3, null, "b")
        MediaUtils.logException(IllegalStateException("boom"))
        // Exactly two oauth_ entries are expected, the debug one first and then the error.
        val (debug, error) = ShadowLog.getLogs().filter { it.tag.startsWith("oauth_") }
        assertEquals(Log.DEBUG to "oauth_load", debug.type to debug.tag)
        assertEquals("a|3|b", debug.msg)
        assertEquals(Log.ERROR, error.type)
        // The error message carries the stack trace, so it names the exception and the test class
        // that threw it.
        assertTrue(error.msg.contains("IllegalStateException: boom") && error.msg.contains("MediaUtilsTest"))
        // No arguments give an empty string.
        assertEquals("", MediaUtils.formatLogArgs("t", emptyArray()))
    }

    @Test
    fun numericHelpersHoldTheirBounds() {
        // checkedAdd throws ArithmeticException on overflow instead of wrapping; MAX_VALUE - 1
        // plus 1 is still in range.
        assertEquals(Int.MAX_VALUE, MediaUtils.checkedAdd(Int.MAX_VALUE - 1, 1))
        assertThrows(ArithmeticException::class.java) { MediaUtils.checkedAdd(Int.MAX_VALUE, 1) }
        // toIntChecked throws for a Long outside the Int range, while MIN_VALUE fits exactly.
        assertEquals(Int.MIN_VALUE, MediaUtils.toIntChecked(Int.MIN_VALUE.toLong()))
        assertThrows(IllegalArgumentException::class.java) { MediaUtils.toIntChecked(Int.MAX_VALUE + 1L) }
        // clampToInt saturates at either end instead of truncating the bits.
        assertEquals(Int.MAX_VALUE, MediaUtils.clampToInt(Long.MAX_VALUE))
        assertEquals(Int.MIN_VALUE, MediaUtils.clampToInt(Long.MIN_VALUE))
        assertEquals(-5, MediaUtils.clampToInt(-5))
        // checkToIndex accepts an end equal to the size, 4 of 4, and rejects 5.
        MediaUtils.checkToIndex(4, 4)
        assertThrows(IndexOutOfBoundsException::class.java) { MediaUtils.checkToIndex(5, 4) }
        // Radix bounds are inclusive, 2 to 36.
        MediaUtils.checkRadix(2)
        MediaUtils.checkRadix(36)
        assertThrows(IllegalArgumentException::class.java) { MediaUtils.checkRadix(1) }
        assertThrows(IllegalArgumentException::class.java) { MediaUtils.checkRadix(37) }
        // The first four bytes are read most significant first and any extra byte is ignored; FF
        // FF FF FE is -2 as a signed int.
        assertEquals(0x01020304, MediaUtils.readBigEndianInt(byteArrayOf(1, 2, 3, 4, 9)))
        assertEquals(-2, MediaUtils.readBigEndianInt(byteArrayOf(-1, -1, -1, -2)))
        // Fewer than four bytes throw, with both sizes in the message.
        val short = assertThrows(IllegalArgumentException::class.java) { MediaUtils.readBigEndianInt(ByteArray(3)) }
        assertEquals("array too small: 3 < 4", short.message)
        val array = intArrayOf(7, 8, 7, 9)
        // The search runs from the start index up to, but not including, the end: the 7 at index 0
        // is skipped when starting at 1, and the 9 at index 3 lies outside 0 until 3.
        assertEquals(2, MediaUtils.indexOfInt(array, 7, 1, 4))
        assertEquals(-1, MediaUtils.indexOfInt(array, 9, 0, 3))
    }

    @Test
    fun collectionAndTextHelpersFollowTheirRules() {
        // deepEquals compares nested maps, lists, primitive arrays and object arrays by content,
        // so one differing byte deep inside makes them unequal.
        val nested = mapOf("a" to listOf(intArrayOf(1, 2), arrayOf("x", byteArrayOf(3))))
        assertTrue(MediaUtils.deepEquals(nested, mapOf("a" to listOf(intArrayOf(1, 2), arrayOf("x", byteArrayOf(3))))))
        assertFalse(MediaUtils.deepEquals(nested, mapOf("a" to listOf(intArrayOf(1, 2), arrayOf("x", byteArrayOf(4))))))
        // A difference in size or in keys also makes them unequal.
        assertFalse(MediaUtils.deepEquals(listOf(1, 2), listOf(1)))
        assertFalse(MediaUtils.deepEquals(mapOf("a" to 1), mapOf("b" to 1)))

        // listOf gives a List equal to [4, 5, 6], and toIntArray turns it back into an array.
        val view = MediaUtils.listOf(4, 5, 6)
        assertEquals(listOf(4, 5, 6), view)
        assertArrayEquals(intArrayOf(4, 5, 6), MediaUtils.toIntArray(view))
        // toIntArray takes any Numbers, truncating 2.9 to 2.
        assertArrayEquals(intArrayOf(1, 2), MediaUtils.toIntArray(listOf(1L, 2.9)))
        assertEquals(emptyList<Int>(), MediaUtils.listOf())

        // toString throws here, to show that lenientFormat does not pass the exception on.
        val throwing = object {
            override fun toString(): String = throw IllegalStateException()
        }
        // An unfilled %s is left as it is.
        assertEquals("1 and %s", MediaUtils.lenientFormat("%s and %s", 1))
        // Extra arguments are appended in brackets, with null written as null.
        assertEquals("1 [2, null]", MediaUtils.lenientFormat("%s", 1, 2, null))
        // A throwing toString is replaced by the class name and hex hash, followed by threw and
        // the exception's class name.
        assertTrue(MediaUtils.lenientFormat("%s", throwing).matches(Regex("<.+@\\p{XDigit}+ threw java.lang.IllegalStateException>")))

        // firstNonNull answers the first non-null value and throws NullPointerException when both
        // are null.
        assertEquals("b", MediaUtils.firstNonNull(null, "b"))
        assertThrows(NullPointerException::class.java) { MediaUtils.firstNonNull(null, null) }
        // castToType passes a value of the right type and throws ClassCastException for any other.
        MediaUtils.castToType(String::class, "s")
        assertThrows(ClassCastException::class.java) { MediaUtils.castToType(String::class, 1) }
        // With false the characters must match exactly, so a and A differ; true ignores case.
        assertTrue(MediaUtils.equalsIgnoreCase('ß', 'ß', false))
        assertTrue(MediaUtils.equalsIgnoreCase('a', 'A', true))
        assertFalse(MediaUtils.equalsIgnoreCase('a', 'A', false))
        // The test expects field a to hold the UTF-8 bytes and field c the string itself.
        val wrapped = MediaUtils.wrapString("héllo")
        assertArrayEquals("héllo".toByteArray(Charsets.UTF_8), wrapped.a)
        assertEquals("héllo", wrapped.c)
    }

    @Test
    fun resourceHelpersKeepTheFirstErrorAndAnswerSafeDefaults() {
        // A missing asset reads as an empty string rather than an exception.
        assertEquals("", MediaUtils.readAssetFile(context, "missing.txt"))
        val first = IOException("read")
        // With a pending error, closeFinally adds the close failure to it as suppressed instead of
        // throwing.
        MediaUtils.closeFinally(Closeable { throw IOException("close") }, first)
        assertEquals("close", first.suppressed.single().message)
        // With no pending error, the close failure is thrown.
        assertThrows(IOException::class.java) { MediaUtils.closeFinally(Closeable { throw IOException("close") }, null) }
        // Adding an exception to itself is ignored, which leaves one suppressed entry.
        MediaUtils.addSuppressedException(first, first)
        assertEquals(1, first.suppressed.size)
        // A display manager with no registered listeners gives an empty list.
        assertTrue(MediaUtils.getDisplayListeners(context.getSystemService(DisplayManager::class.java)!!).isEmpty())
    }

    @Test
    fun coroutineHelpersFollowKotlinxRules() {
        val name = CoroutineName("x")
        // getElementByKey answers the element only for its own key.
        assertSame(name, MediaUtils.getElementByKey(name, CoroutineName))
        assertNull(MediaUtils.getElementByKey(name, Job))
        // minusKey with the element's own key gives the empty context; any other key leaves the
        // element unchanged.
        assertSame(EmptyCoroutineContext, MediaUtils.minusKey(name, CoroutineName))
        assertSame(name, MediaUtils.minusKey(name, Job))

        // invokeSuspendBlock answers the block's value when it returns normally.
        assertEquals("done", MediaUtils.invokeSuspendBlock(a2.t(), a2.t()) { _, _ -> "done" })
        val failure = IllegalStateException("failed")
        // A thrown exception comes out as the same instance.
        assertSame(failure, assertThrows(IllegalStateException::class.java) {
            MediaUtils.invokeSuspendBlock(a2.t(), a2.t()) { _, _ -> throw failure }
        })
        // COROUTINE_SUSPENDED from the block is passed through.
        assertSame(COROUTINE_SUSPENDED, MediaUtils.invokeSuspendBlock(a2.t(), a2.t()) { _, _ -> COROUTINE_SUSPENDED })
        // Once the first argument's deferred has been handed to a Job, the call answers
        // COROUTINE_SUSPENDED even though the block would return done.
        val waiting = a2.t().also { Job(it.deferred) }
        assertSame(COROUTINE_SUSPENDED, MediaUtils.invokeSuspendBlock(waiting, a2.t()) { _, _ -> "done" })

        // Counts how many of the values 1 to count trySend accepts while nothing is receiving.
        fun accepted(channel: X1.b, count: Int) = (1..count).count { channel.trySend(it).isSuccess }
        // A rendezvous channel takes none without a receiver.
        assertEquals(0, accepted(MediaUtils.createChannel(Channel.RENDEZVOUS), 3))
        // BUFFERED takes 64 and refuses the rest.
        assertEquals(64, accepted(MediaUtils.createChannel(Channel.BUFFERED), 70))
        // UNLIMITED takes every send.
        assertEquals(1000, accepted(MediaUtils.createChannel(Channel.UNLIMITED), 1000))
        // A capacity of 2 takes 2 and refuses the third.
        assertEquals(2, accepted(MediaUtils.createChannel(2), 3))
        // A second argument of 3 keeps a full channel accepting, so all 3 sends succeed despite
        // capacity 2.
        assertEquals(3, accepted(MediaUtils.createChannel(2, 3), 3))
        // CONFLATED accepts every send but keeps only the last, 3.
        val conflated = MediaUtils.createChannel(Channel.CONFLATED)
        assertEquals(3, accepted(conflated, 3))
        assertEquals(3, conflated.tryReceive().getOrNull())
        // With the same second argument a full BUFFERED channel keeps its oldest elements, so 1 is
        // received first.
        val dropLatest = MediaUtils.createChannel(Channel.BUFFERED, 3)
        accepted(dropLatest, 3)
        assertEquals(1, dropLatest.tryReceive().getOrNull())
        // CONFLATED combined with that second argument is rejected.
        assertThrows(IllegalArgumentException::class.java) { MediaUtils.createChannel(Channel.CONFLATED, 3) }
    }
}
