// Stand-in for the Flutter engine's messenger: the one seam that the host implements.
package io.flutter.plugin.common

/**
 * Flutter's messenger carries encoded byte buffers, not handlers and method calls.
 */
interface BinaryMessenger {
    /** Receives the handler that a channel sets, or null when the channel clears it. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Receives each method that the plugin invokes on a channel, with its arguments. */
    fun invokeMethod(channel: String, method: String, arguments: Any?)
}
