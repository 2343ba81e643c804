// Stand-in for the Flutter engine's BinaryMessenger: one handler per channel name, and messages
// pass as objects between the Dart side and the handlers, with no byte encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    private val handlers = HashMap<String, BinaryMessageHandler>()

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the message to the channel's handler; with no handler the reply is null. */
    fun send(channel: String, message: Any?, callback: BinaryReply?) {
        val handler = handlers[channel]
        if (handler == null) {
            callback?.reply(null)
            return
        }
        // Runs the handler at once on the caller's thread, whereas Flutter delivers messages
        // asynchronously.
        handler.onMessage(message) { reply -> callback?.reply(reply) }
    }
}
