// Stand-in for the class the flutter tool generates, which registers the Dart side's plugins; no
// plugin of that side is part of this build, so it registers none and only logs the call.
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        Log.i("GeneratedPluginRegistrant", "registerWith $flutterEngine")
    }
}
