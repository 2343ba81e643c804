// Stand-in for a renamed Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package k3

import io.flutter.embedding.engine.plugins.FlutterPlugin

class bb : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
