// Stand-in for the iFlytek speech engines, their cloud and the microphone.
// The microphone is silent and there is no cloud: a session begins, reports volume 0 once, and on
// stop returns as its result a JSON object of the parameters that were set.
package com.iflytek.cloud

import android.content.Context

import org.json.JSONObject

/** What the evaluator and the recognizer share: parameters, the init code and one session. */
abstract class SpeechEngine<R>(initListener: InitListener, private val makeResult: (String) -> R) {

    private val params = linkedMapOf<String, String>()

    /** 0 when a utility with a non-empty appid was created before this engine, else NO_APPID. */
    private val initCode = if (SpeechUtility.utility?.appId.isNullOrEmpty()) NO_APPID else 0

    /** The listener of the running session, null when idle. */
    protected var listener: SpeechListener<R>? = null

    init {
        initListener.onInit(initCode)
    }

    /** Keeps value under key; null clears the key. */
    fun setParameter(key: String, value: String?): Boolean {
        if (value == null) params.remove(key) else params[key] = value
        return true
    }

    /** Starts a session, or reports the init code as an error. */
    protected fun start(sessionListener: SpeechListener<R>): Int {
        if (initCode != 0) {
            sessionListener.onError(SpeechError(initCode, "no utility with an appid was created"))
            return initCode
        }
        listener = sessionListener
        sessionListener.onBeginOfSpeech()
        sessionListener.onVolumeChanged(0, ByteArray(0))
        return 0
    }

    protected fun stop() {
        val sessionListener = listener ?: return
        listener = null
        sessionListener.onEndOfSpeech()
        sessionListener.onResult(makeResult(JSONObject(params).toString()), true)
    }

    fun cancel() {
        listener = null
    }

    fun destroy(): Boolean {
        cancel()
        return true
    }

    companion object {
        const val NO_APPID = 10001
    }
}

class SpeechEvaluator private constructor(initListener: InitListener) :
    SpeechEngine<EvaluatorResult>(initListener, ::EvaluatorResult) {

    val isEvaluating get() = listener != null

    /** The text goes into the result with the parameters. */
    fun startEvaluating(text: String, params: String?, listener: EvaluatorListener): Int {
        setParameter("text", text)
        return start(listener)
    }

    fun stopEvaluating() = stop()

    companion object {
        fun createEvaluator(context: Context, listener: InitListener) = SpeechEvaluator(listener)
    }
}

class SpeechRecognizer private constructor(initListener: InitListener) :
    SpeechEngine<RecognizerResult>(initListener, ::RecognizerResult) {

    val isListening get() = listener != null

    fun startListening(listener: RecognizerListener): Int = start(listener)

    fun stopListening() = stop()

    /**
     * The SDK's recognizer uploads the lexicon and calls the listener later. Here the listener is
     * called at once, and only empty content fails.
     */
    fun updateLexicon(lexiconName: String?, content: String?, listener: LexiconListener): Int {
        val error = if (content.isNullOrEmpty()) SpeechError(EMPTY_LEXICON, "the lexicon is empty") else null
        listener.onLexiconUpdated(lexiconName, error)
        return error?.errorCode ?: 0
    }

    companion object {
        const val EMPTY_LEXICON = 10002

        fun createRecognizer(context: Context, listener: InitListener) = SpeechRecognizer(listener)
    }
}
