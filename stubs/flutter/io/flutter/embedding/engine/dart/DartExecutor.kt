// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
