// Stand-in for Flutter's FlutterActivity: an Activity that creates its engine in onCreate and lets
// the subclass configure it. The engine renders nothing; its messenger carries Dart's calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Does nothing here, unlike Flutter's, which registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    fun getFlutterEngine(): FlutterEngine? = flutterEngine
}
