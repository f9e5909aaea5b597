// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.plugin.common

/** Joins the channels' handlers to the Dart side, whose part a test or a run plays through [send]. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] on [channel] and answers through [result]; false when nothing handles it. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Calls the handler here; Flutter's send carries encoded bytes to Dart.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
