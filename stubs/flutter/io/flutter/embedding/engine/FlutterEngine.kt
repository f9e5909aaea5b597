// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's, this runs no Dart.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
