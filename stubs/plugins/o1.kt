// Stand-in for a renamed Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package o1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class f_2 : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
