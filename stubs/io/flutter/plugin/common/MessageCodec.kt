// Stand-in for Flutter's MessageCodec. Messages pass as objects here, so a codec encodes nothing.
package io.flutter.plugin.common

/**
 * Unlike Flutter's MessageCodec, this declares no encodeMessage or decodeMessage.
 */
interface MessageCodec<T>
