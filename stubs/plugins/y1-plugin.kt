// Stand-in for the renamed web view Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package y1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin {
    /**
     * The published plugin registers its platform view factory here; this body registers nothing.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
