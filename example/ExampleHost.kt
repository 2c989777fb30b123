/*
 * Plays the engine's side for XfSpeechPlugin inside a Robolectric test. The plugin registers its
 * handler through setMethodCallHandler, run feeds that handler one call per line of the calls
 * file, and whatever the plugin sends back through invokeMethod is printed and kept in events.
 * call looks up the handler stored under "xf_speech", so the plugin must be attached first, and
 * run detaches it after the last line.
 */
package com.example.xf_speech

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import java.io.File

/**
 * Does the Flutter engine's part: loads XfSpeechPlugin, hands it the calls of a calls file
 * (-Dcalls=FILE, default example/calls.txt) and prints its replies and events.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost : BinaryMessenger {

    /** The handler that each channel has set. */
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    /** Each event the plugin sent, as its name and value. */
    val events = mutableListOf<Pair<String, Any?>>()

    val plugin = XfSpeechPlugin()

    val binding by lazy { FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this) }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /**
     * Only the method and its arguments are kept, not the channel, so events from every channel
     * land in one list.
     */
    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        println("< $method $arguments")
        events += method to arguments
    }

    /** Hands a call to the "xf_speech" handler and returns the replies it gave. */
    fun call(method: String, arguments: Map<String, Any?>? = null): List<Any?> {
        val replies = mutableListOf<Any?>()
        // Throws when nothing is registered under "xf_speech", as before attach or after detach.
        // The returned list stays empty if the handler does not call success before it returns.
        handlers["xf_speech"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                println("= $result")
                replies += result
            }
        })
        return replies
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        plugin.onAttachedToEngine(binding)
        File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            println("> $line")
            // For a line such as `init {"appId":"x"}` the method is init and the arguments are the
            // JSON text. A bare "stopEvaluat" has no space, so it gets an empty string and null
            // arguments.
            val arguments = line.substringAfter(' ', "").takeIf { it.isNotBlank() }
            try {
                call(line.substringBefore(' '), arguments?.let { toMap(JSONObject(it)) })
            } catch (e: Exception) {
                println("! $e")
            }
        }
        plugin.onDetachedFromEngine(binding)
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.get(key).let { if (it is JSONObject) toMap(it) else it } }
}
