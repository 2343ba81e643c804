// Stand-ins for the web view plugin's renamed channel pieces (package y1): the api and its
// registrar, the codec, and the message handlers that MediaUtils registers on the pigeon channels.
// A handler takes the message as a list, the instance first and then the arguments, makes the call
// on the Android object and replies [result], or [code, message, details] when the call throws.
package y1

import android.content.Context
import android.content.res.AssetManager
import android.net.http.SslCertificate
import android.util.Log
import android.webkit.WebSettings
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec

class Registrar(val context: Context) {
    private val codec: MessageCodec<Any?> = y1.b()

    fun b(): MessageCodec<Any?> = codec
}

class j_2(@JvmField val a: Registrar)

/**
 * A pigeon codec extends StandardMessageCodec and writes values as bytes; this one has no methods.
 */
class b : MessageCodec<Any?>

private fun answer(reply: BasicMessageChannel.Reply<Any?>, call: () -> Any?) {
    val result = try {
        listOf(call())
    } catch (error: Throwable) {
        listOf(error.javaClass.simpleName, error.toString(), Log.getStackTraceString(error))
    }
    reply.reply(result)
}

/** SslCertificate.DName: n 0 to 3 answer its C, D, O and U name. */
class D(private val api: j_2, private val n: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = answer(reply) {
        val name = (message as List<*>)[0] as SslCertificate.DName
        when (n) {
            0 -> name.cName
            1 -> name.dName
            2 -> name.oName
            else -> name.uName
        }
    }
}

/** WebSettings: n is the index that MediaUtils.setupWebSettings pairs with each channel. */
class H_2(private val api: j_2, private val n: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = answer(reply) {
        val args = message as List<*>
        val settings = args[0] as WebSettings
        val value = args.getOrNull(1)
        if (n == 13) return@answer settings.userAgentString
        when (n) {
            0 -> settings.domStorageEnabled = value as Boolean
            1 -> settings.javaScriptEnabled = value as Boolean
            2 -> settings.userAgentString = value as String?
            3 -> settings.mediaPlaybackRequiresUserGesture = value as Boolean
            4 -> settings.setSupportZoom(value as Boolean)
            5 -> settings.loadWithOverviewMode = value as Boolean
            6 -> settings.useWideViewPort = value as Boolean
            7 -> settings.displayZoomControls = value as Boolean
            8 -> settings.builtInZoomControls = value as Boolean
            9 -> settings.allowFileAccess = value as Boolean
            10 -> settings.allowContentAccess = value as Boolean
            11 -> settings.setGeolocationEnabled(value as Boolean)
            12 -> settings.textZoom = (value as Number).toInt()
            14 -> settings.mixedContentMode = (value as Number).toInt()
            15 -> settings.javaScriptCanOpenWindowsAutomatically = value as Boolean
            16 -> settings.setSupportMultipleWindows(value as Boolean)
            else -> throw IllegalArgumentException("unknown WebSettings call $n")
        }
        null
    }
}

/**
 * The Flutter asset manager: 0 answers the instance (the registrar context's assets), 1 lists a
 * path, 2 answers the lookup key of a Flutter asset.
 */
class z(private val api: j_2, private val n: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = answer(reply) {
        val args = message as List<*>?
        when (n) {
            0 -> api.a.context.assets
            1 -> (args!![0] as AssetManager).list(args[1] as String)?.toList()
            else -> "flutter_assets/" + args!![1] as String
        }
    }
}
