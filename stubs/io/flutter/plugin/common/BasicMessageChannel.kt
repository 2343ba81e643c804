// Stand-in for Flutter's BasicMessageChannel: a handler receives the messages sent to the channel
// over the messenger, as objects; the codec and task queue are kept only because callers pass them.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    @Suppress("unused") private val codec: MessageCodec<T>,
    @Suppress("unused") private val taskQueue: Any?
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    @Suppress("UNCHECKED_CAST")
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let { messageHandler ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                messageHandler.onMessage(message as T?) { answer -> reply.reply(answer) }
            }
        })
    }
}
