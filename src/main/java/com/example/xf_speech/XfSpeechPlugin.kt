/*
 * Registers the xf_speech method channel and splits its calls between pronunciation evaluation,
 * handled here with a SpeechEvaluator, and dictation, handed to an XfRecognizer that shares the
 * channel. init must run first, because it sets up the SDK with the app id and creates the
 * evaluator, then reports 1 or 0 back under init. startEvaluat configures the evaluator and starts
 * a session whose callbacks reach Flutter as volume, processResult, result, begin, end and error.
 * Detaching clears the handler and destroys both engines.
 */
package com.example.xf_speech

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.iflytek.cloud.EvaluatorListener
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechEvaluator
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.Version

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** XfSpeechPlugin */
class XfSpeechPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    private lateinit var context: Context

    /**
     * Created by init and set back to null by destroyEvaluat.
     */
    private var mIse: SpeechEvaluator? = null

    private var mIat: XfRecognizer? = null

    companion object {
        private const val TAG = "XunfeiSpeechPlugin"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xf_speech")
        channel.setMethodCallHandler(this)
        // The recognizer is given this same channel, so both engines send their volume events
        // under the one name volume.
        mIat = XfRecognizer(context, channel)
    }

    /**
     * Any unmatched name, including all dictation calls, is handed to mIat; here only startEvaluat
     * and isEvaluating reply through result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, call.method)
        if (call.method == "init") {
            xfInit(call.argument<String>("appId"))
        } else if (call.method == "startEvaluat") {
            val evaText = call.argument<String>("evaText")
            val audioPath = call.argument<String>("audioPath")
            val category = call.argument<String>("category")
            val parameter = call.argument<Map<String, String>>("parameter")
            // A missing evaText replies false without touching the evaluator, while the other
            // arguments may be null.
            if (evaText != null) {
                xfStart(evaText, audioPath, category, parameter, result)
            } else {
                result.success(false)
            }
        } else if (call.method == "stopEvaluat") {
            xfStop()
        } else if (call.method == "isEvaluating") {
            isXfEvaluating(result)
        } else if (call.method == "destroyEvaluat") {
            xfDestroy()
        } else if (call.method == "cancelEvaluat") {
            xfCancel()
        } else {
            mIat?.onMethodCall(call, result)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared first so that no new calls arrive while the engines are torn
        // down.
        channel.setMethodCallHandler(null)
        xfDestroy()
        mIat?.destroy()
    }

    // 业务函数
    private fun xfInit(appId: String?) {
        Setting.setLocationEnable(false)
        Log.i(TAG, "讯飞sdk version:" + Version.getVersion())
        // The id is placed in a string template, so a null appId becomes the literal text
        // appid=null.
        SpeechUtility.createUtility(context, "appid=$appId")
        // The init listener reports code 0 as 1 and any other code as 0.
        mIse = SpeechEvaluator.createEvaluator(context) { code ->
            if (code == 0){
                channel.invokeMethod("init", 1)
            }
            else {
                channel.invokeMethod("init", 0)
            }
        }
    }

    private fun xfStart(evaText: String, audioPath: String?, category: String?, parameter: Map<String, String>?, result: MethodChannel.Result) {
        Log.i(TAG, "xfStart")
        // !! throws NullPointerException if init has not run or the evaluator was destroyed since.
        mIse!!.setParameter("language", "zh_cn")
        mIse!!.setParameter("ent", "cn_vip")
        mIse!!.setParameter("subject", "ise")
        mIse!!.setParameter("plev", "0")
        // Both check_type and vad_enable fall back when parameter or the key is missing, e.g.
        // parameter {vad_enable: 0} gives check_type common and vad_enable 0.
        val checkType = parameter?.get("check_type") ?: "common"
        mIse!!.setParameter("check_type", checkType)
        mIse!!.setParameter("ise_unite", "1")
        mIse!!.setParameter("rst", "entirety")
        mIse!!.setParameter("extra_ability", "syll_phone_err_msg;pitch;multi_dimension")
        mIse!!.setParameter("subject", "ise")
        mIse!!.setParameter("category", category) // 应试评测参数
        mIse!!.setParameter("text_encoding", "utf-8")
        mIse!!.setParameter("vad_bos", "60000") //前端点超时
        mIse!!.setParameter("vad_eos", "60000") //后端点超时
        val vadEnable = parameter?.get("vad_enable") ?: "1"
        mIse!!.setParameter("vad_enable", vadEnable) //前后段点超时设置
        mIse!!.setParameter("speech_timeout", "-1") //语音输入超时时间
        mIse!!.setParameter(
            "result_level",
            "complete"
        )
        mIse!!.setParameter("aue", "opus") // 音频编码格式
        mIse!!.setParameter("audio_format", "wav") // 音频文件格式

        // 音频保存路径
        mIse!!.setParameter(
            "ise_audio_path",
            audioPath
        )

        mIse?.startEvaluating(evaText, null, mEvaluatorListener)
        // Replies true right after startEvaluating is called and before any callback, so true only
        // means the start was requested.
        result.success(true)
    }

    private fun xfStop() {
        Log.i(TAG, "xfStop")
        mIse?.stopEvaluating()
    }

    private val mEvaluatorListener: EvaluatorListener = object : EvaluatorListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            channel.invokeMethod("volume", volume)
        }

        // Partial results go to processResult and the last one to result; a null result sends
        // null.
        override fun onResult(result: EvaluatorResult?, isLast: Boolean) {
            if (isLast) {
                channel.invokeMethod("result", result?.resultString)
            }
            else {
                channel.invokeMethod("processResult", result?.resultString)
            }
        }

        override fun onBeginOfSpeech() {
            channel.invokeMethod("begin", "begin")
        }

        override fun onEndOfSpeech() {
            channel.invokeMethod("end", "end")
        }

        override fun onError(error: SpeechError?) {
            // Kotlin's toString on a null reference returns the text null, so this never throws.
            Log.i(TAG, error.toString())
            val map = mapOf("errorCode" to error?.errorCode, "errorDesc" to error?.errorDescription)
            channel.invokeMethod("error", map)
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}
    }


    private fun xfDestroy() {
        mIse?.destroy()
        // Once this is null, stop, cancel and isEvaluating do nothing or reply null, and start
        // throws, until init runs again.
        mIse = null
    }

    private fun xfCancel() {
        mIse?.cancel()
    }

    private fun isXfEvaluating(result: MethodChannel.Result) {
        // Replies null rather than false when init has not run since the last destroy.
        result.success(mIse?.isEvaluating)
    }

    private fun setParams() {
    }

}
