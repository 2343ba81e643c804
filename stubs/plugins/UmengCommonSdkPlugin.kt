// Stand-in for the Umeng common SDK's Flutter plugin, which MainActivity registers.
// Its code is not here: it attaches to the engine and registers nothing.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin {
    /**
     * The published plugin sets up its method channel here, but this empty body sets no handler.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
