// Stand-in for Flutter's MethodChannel. A handler receives the MethodCall sent on the channel and
// its answer is replied as a list: [value] for success, [code, message, details] for an error,
// and null for notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // A RuntimeException thrown by the handler propagates from here, whereas Flutter's
        // MethodChannel catches it and replies an error.
        messenger.setMessageHandler(name, handler?.let { callHandler ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                callHandler.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }
}
