/*
 * Checks XfSpeechPlugin through ExampleHost against the stub iFlytek engines. Each test attaches
 * the plugin, sends channel calls, and compares the replies from call with the events the plugin
 * sent back. JUnit makes a new instance for each test, so each test has its own host and plugin.
 * The stub engines begin a session with begin and volume 0, and answer stop with end and a JSON of
 * the parameters that were set, which is what the result assertions read.
 */
package com.example.xf_speech

import com.iflytek.cloud.SpeechRecognizer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class XfSpeechPluginTest {

    private val host = ExampleHost()

    /**
     * parameter is a nested map, yet the result later shows check_type as a key of its own, so its
     * entries reach the engine one by one.
     */
    private val evaluation = mapOf(
        "evaText" to "今天天气很好",
        "audioPath" to "/sdcard/ise.wav",
        "category" to "read_sentence",
        "parameter" to mapOf("check_type" to "phone"),
    )

    /**
     * Clearing events after init leaves only what later calls send. With appId null, no init is
     * made at all.
     */
    private fun attach(appId: String? = null) {
        host.plugin.onAttachedToEngine(host.binding)
        if (appId != null) host.call("init", mapOf("appId" to appId))
        host.events.clear()
    }

    private fun names() = host.events.map { it.first }

    /**
     * Reads the messages that ShadowLog captured under the XunfeiRecognizer tag, oldest first.
     */
    private fun recognizerLog() = ShadowLog.getLogsForTag("XunfeiRecognizer").map { it.msg }

    @Test
    fun attachSetsTheHandlerAndDetachClearsIt() {
        attach()
        assertTrue(host.handlers["xf_speech"] === host.plugin)
        host.plugin.onDetachedFromEngine(host.binding)
        assertNull(host.handlers["xf_speech"])
    }

    @Test
    fun initSendsOneForAnAppIdAndZeroWithout() {
        attach()
        host.call("init", mapOf("appId" to "5f0a1b2c"))
        host.call("init", mapOf("appId" to ""))
        assertEquals(listOf("init" to 1, "init" to 0), host.events)
    }

    @Test
    fun evaluationBeginsAndSendsItsResultOnStop() {
        attach("5f0a1b2c")
        assertEquals(listOf(true), host.call("startEvaluat", evaluation))
        assertEquals(listOf("begin" to "begin", "volume" to 0), host.events)
        assertEquals(listOf(true), host.call("isEvaluating"))
        host.events.clear()
        host.call("stopEvaluat")
        assertEquals(listOf("end", "result"), names())
        val result = JSONObject(host.events[1].second as String)
        assertEquals("今天天气很好", result["text"])
        assertEquals("read_sentence", result["category"])
        assertEquals("phone", result["check_type"])
        // vad_enable was not among the call's arguments, so the plugin sets it by itself.
        assertEquals("1", result["vad_enable"])
        assertEquals("/sdcard/ise.wav", result["ise_audio_path"])
        assertEquals(listOf(false), host.call("isEvaluating"))
    }

    @Test
    fun evaluationBranches() {
        attach()
        // Before init the reply is null rather than false, and it is null again after
        // destroyEvaluat.
        assertEquals(listOf(null), host.call("isEvaluating"))
        host.call("init", mapOf("appId" to "5f0a1b2c"))
        // Without evaText the reply is false and no session starts.
        assertEquals(listOf(false), host.call("startEvaluat", evaluation - "evaText"))
        assertEquals(listOf(false), host.call("isEvaluating"))
        host.call("startEvaluat", evaluation)
        host.call("cancelEvaluat")
        assertEquals(listOf(false), host.call("isEvaluating"))
        host.call("startEvaluat", evaluation)
        host.call("destroyEvaluat")
        assertEquals(listOf(null), host.call("isEvaluating"))
        // The stub's stop returns at once when no session is running, so no result follows
        // destroy.
        host.call("stopEvaluat")
        assertFalse("result" in names())

        // The stub fixes an engine's init code when the engine is built, so the expected error can
        // only come from an engine created after this init with an empty appId.
        host.call("init", mapOf("appId" to ""))
        host.events.clear()
        host.call("startEvaluat", evaluation)
        val error = host.events.single { it.first == "error" }.second as Map<*, *>
        assertTrue(error["errorCode"] is Int && error["errorDesc"] is String)
    }

    @Test
    fun dictationBeginsAndSendsItsResultOnStop() {
        attach("5f0a1b2c")
        assertEquals(listOf(false), host.call("isRecognizer"))
        host.call("startRecognizer", mapOf("audioPath" to "/sdcard/iat.wav"))
        assertEquals(listOf("iatBegin", "volume"), names())
        assertEquals(listOf(true), host.call("isRecognizer"))
        host.events.clear()
        host.call("stopRecognizer")
        assertEquals(listOf("iatEnd", "iatResult"), names())
        val event = host.events[1].second as Map<*, *>
        assertEquals(true, event["isLast"])
        val result = JSONObject(event["result"] as String)
        assertEquals("/sdcard/iat.wav", result["asr_audio_path"])
        assertEquals("zh_cn", result["language"])
        assertEquals(listOf(false), host.call("isRecognizer"))
    }

    @Test
    fun dictationWithoutAppIdSendsIatError() {
        attach("")
        host.call("startRecognizer", mapOf("audioPath" to "/sdcard/iat.wav"))
        // Only iatError appears, because the stub reports the init code before onBeginOfSpeech, so
        // no iatBegin or volume follows.
        assertEquals(listOf("iatError"), names())
        assertEquals(listOf(false), host.call("isRecognizer"))
    }

    @Test
    fun updateLexiconLogsWhatTheRecognizerReports() {
        attach("5f0a1b2c")
        host.call("updateLexicon", mapOf("lexiconName" to "names", "content" to "小明"))
        assertEquals(emptyList<String>(), recognizerLog())
        host.call("startRecognizer")
        host.call("updateLexicon", mapOf("lexiconName" to "names", "content" to "小明"))
        // A non-empty lexicon gives a null error from the stub, yet the plugin still logs it with
        // the error prefix.
        assertEquals(listOf("updateLexicon error:names, null"), recognizerLog())
        host.call("updateLexicon", mapOf("lexiconName" to "names", "content" to ""))
        // Empty content makes the stub report EMPTY_LEXICON, and that code appears in the newest
        // log line.
        assertTrue(recognizerLog().last().contains("${SpeechRecognizer.EMPTY_LEXICON}"))
    }
}
