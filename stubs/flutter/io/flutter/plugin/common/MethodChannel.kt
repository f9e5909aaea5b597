// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.plugin.common

/**
 * Has no codec or invokeMethod, unlike Flutter's MethodChannel.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}
