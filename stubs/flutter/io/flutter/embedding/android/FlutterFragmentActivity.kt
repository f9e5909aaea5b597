// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** An Activity that creates its engine in onCreate and hands it to configureFlutterEngine. */
open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Registers nothing, unlike Flutter's, which registers the generated plugins here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
