// Stand-in for the iFlytek speech SDK: the small types that the plugin uses.
// Nothing here can hear or score speech; see SpeechEngine.kt for what the engines do instead.
package com.iflytek.cloud

import android.content.Context
import android.os.Bundle

object Setting {
    /** No location is collected here, so there is nothing to switch. */
    fun setLocationEnable(enable: Boolean) {}
}

object Version {
    /**
     * Returns a fixed string, unlike the SDK's Version.getVersion, which reports the version of
     * the loaded library.
     */
    fun getVersion(): String = "stand-in 1.0"
}

/** Keeps the appid of the last created utility; the engines check it when they are created. */
class SpeechUtility private constructor(val appId: String) {
    companion object {
        internal var utility: SpeechUtility? = null

        /** params is a comma-separated list of key=value pairs. */
        fun createUtility(context: Context, params: String): SpeechUtility {
            val pairs = params.split(",").map { it.split("=", limit = 2) }
            val appId = pairs.firstOrNull { it[0].trim() == "appid" }?.getOrNull(1)?.trim() ?: ""
            return SpeechUtility(appId).also { utility = it }
        }
    }
}

fun interface InitListener {
    fun onInit(code: Int)
}

fun interface LexiconListener {
    fun onLexiconUpdated(lexiconId: String?, error: SpeechError?)
}

class SpeechError(val errorCode: Int, val errorDescription: String) {
    override fun toString() = "SpeechError $errorCode: $errorDescription"
}

class RecognizerResult(val resultString: String)

class EvaluatorResult(val resultString: String)

/** The callbacks that both engines make, with each engine's own result type. */
interface SpeechListener<R> {
    fun onVolumeChanged(volume: Int, data: ByteArray?)

    fun onResult(result: R?, isLast: Boolean)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()

    fun onError(error: SpeechError?)

    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}

interface RecognizerListener : SpeechListener<RecognizerResult>

interface EvaluatorListener : SpeechListener<EvaluatorResult>
