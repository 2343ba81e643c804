// Stand-in for the jni_flutter package's Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
