// Stand-in for the Flutter engine: it holds the messenger that Dart's calls arrive on and attaches
// the plugins added to it. There is no Dart VM; the host plays the Dart side over the messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class PluginRegistry {
        private val attached = HashSet<Class<out FlutterPlugin>>()

        /** Attaches the plugin; a second plugin of the same class is not attached again. */
        fun add(plugin: FlutterPlugin) {
            // Only onAttachedToEngine runs; Flutter's registry also attaches ActivityAware plugins
            // to the current activity.
            if (attached.add(plugin.javaClass)) plugin.onAttachedToEngine(binding)
        }

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in attached
    }

    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
    private val binding =
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
}
