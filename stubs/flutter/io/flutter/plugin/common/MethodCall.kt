// Stand-in for Flutter's embedding, which no reachable registry serves: only what MainActivity uses.
package io.flutter.plugin.common

/**
 * Carries no arguments, unlike Flutter's.
 */
class MethodCall(val method: String)
