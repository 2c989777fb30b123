/*
 * Runs speech dictation for the Flutter side: method calls arriving on the shared channel are
 * routed by name to start, stop, status or lexicon actions on one SpeechRecognizer, and each
 * recognizer callback is sent back over the same channel as a named method. The recognizer is
 * created on the first start and reused after that. Stop, status and lexicon calls made before any
 * start find no recognizer, so they do nothing or report false.
 */
package com.example.xf_speech

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class XfRecognizer(private val context: Context, var channel: MethodChannel) {

    /**
     * Null until the first startRecognizer call; the other entry points reach it through ?., so
     * they are no-ops before then.
     */
    private var mIat: SpeechRecognizer? = null

    companion object {
        private const val TAG = "XunfeiRecognizer"
    }

    /**
     * Only these four names are handled and unknown names fall through silently; isRecognizer is
     * the only branch that replies through result.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "startRecognizer") {
           startRecognizer(call.argument<String>("audioPath"))
        } else if (call.method == "stopRecognizer") {
            stopRecognizer()
        } else if (call.method == "isRecognizer") {
            isRecognizer(result)
        } else if (call.method == "updateLexicon") {
            updateLexicon(call.argument<String>("lexiconName"), call.argument<String>("content"))
        }
    }

    private fun updateLexicon(lexiconName: String?, content: String?) {
        // The completion callback only logs the string and error the SDK hands back; nothing is
        // reported over the channel.
        mIat?.updateLexicon(lexiconName, content) { s: String?, e: SpeechError? ->
            Log.w(TAG, "updateLexicon error:$s, $e")
        }
    }

    private fun startRecognizer(filePath: String?) {
        if (mIat == null) {
            // Created once with an empty init listener and reused by every later start.
            mIat = SpeechRecognizer.createRecognizer(context) { }
        }

        //2.设置听写参数
        mIat?.setParameter("cloud_grammar", null);
        mIat?.setParameter("subject", null)
        // 设置返回结果为json格式
        mIat?.setParameter("result_type", "json");

        //设置引擎类型
        mIat?.setParameter("engine_type", "cloud");
        //设置语言区域
        mIat?.setParameter("language", "zh_cn");
        mIat?.setParameter("accent", "mandarin");
        //设置音频保存路径
        mIat?.setParameter("audio_format", "wav");
        // The same filePath goes to both audio path keys, and a null path is passed through
        // unchanged.
        mIat?.setParameter("ise_audio_path", filePath);
        mIat?.setParameter("asr_audio_path", filePath);

        mIat?.setParameter("sample_rate", "16000")

        mIat?.setParameter("vad_bos", "15000")
        mIat?.setParameter("vad_eos", "15000")
        //不返回标点符号
        mIat?.setParameter("asr_ptt", "0");
        mIat?.setParameter("nunum", "0");
        //开启动态修正功能
        mIat?.setParameter("dwa", "wpgs");

        // This session's callbacks go to recognizerListener, which forwards them to Flutter.
        mIat?.startListening(recognizerListener)
    }

    private fun stopRecognizer() {
        mIat?.stopListening()
    }

    fun destroy() {
        mIat?.destroy()
    }

    private fun isRecognizer(result: MethodChannel.Result) {
        if (mIat == null) {
            result.success(false)
        }
        else {
            result.success(mIat?.isListening)
        }
    }

    /**
     * Each callback maps to one channel method (volume, iatResult, iatBegin, iatEnd, iatError),
     * and onEvent is ignored.
     */
    private val recognizerListener: RecognizerListener = object : RecognizerListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            channel.invokeMethod("volume", volume)
        }

        override fun onResult(result: RecognizerResult?, isLast: Boolean) {
            // linkedMapOf keeps isLast before result, and a null result still sends the key, e.g.
            // {isLast=true, result=null}.
            val map = linkedMapOf("isLast" to isLast, "result" to result?.resultString)
            channel.invokeMethod("iatResult", map)
        }

        override fun onBeginOfSpeech() {
            channel.invokeMethod("iatBegin", "begin")
        }

        override fun onEndOfSpeech() {
            channel.invokeMethod("iatEnd", "end")
        }

        override fun onError(error: SpeechError?) {
            // When error itself is null, both values are null, so Flutter receives
            // {errorCode=null, errorDesc=null}.
            val map = mapOf("errorCode" to error?.errorCode, "errorDesc" to error?.errorDescription)
            Log.i(TAG, map.toString())
            channel.invokeMethod("iatError", map)
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}
    }

}
