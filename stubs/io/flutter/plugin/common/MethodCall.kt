// Stand-in for the Flutter engine's method call: a method name and its arguments map.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The value under key in the arguments map, null when it is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
