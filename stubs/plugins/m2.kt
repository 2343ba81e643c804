// Stand-in for a renamed Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package m2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class g_2 : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
