package app.speech

import com.altatix.speech.download.ModelArchive
import com.altatix.speech.kokoro.KokoroVoice

/** The Kokoro int8 voice pack and the English voices offered from it. */
internal object VoiceCatalog {

    /**
     * The required files match what KokoroEngine opens from the model directory, with phontab
     * checked inside the espeak-ng-data directory.
     */
    val archive = ModelArchive(
        name = "kokoro-int8-multi-lang-v1_0",
        release = "tts-models",
        label = "The Kokoro voice model",
        bytes = 132_353_410L,
        sha256 = "72c347230107ef8a31098ec4d468a605244beef5f1ed00db97efa13518800653",
        holds = listOf(
            "model.int8.onnx",
            "voices.bin",
            "tokens.txt",
            "espeak-ng-data/phontab",
        ),
    )

    /** The voices offered; the first is the default. */
    val voices: List<KokoroVoice> = listOf(
        americanVoice("af_heart", 3, "Heart", "female \u00b7 warm"),
        americanVoice("af_bella", 2, "Bella", "female"),
        americanVoice("am_michael", 16, "Michael", "male"),
        britishVoice("bf_emma", 21, "Emma", "female"),
        britishVoice("bm_george", 26, "George", "male"),
    )

    private val defaultVoice: KokoroVoice = voices.first()

    /** The voice named [name], or null for one the service does not carry. */
    fun findVoice(name: String): KokoroVoice? = voices.firstOrNull { it.name == name }

    /**
     * lang reaches the engine's setLang; American voices use "en-us", British ones "en".
     */
    private fun americanVoice(name: String, sid: Int, label: String, description: String): KokoroVoice =
        KokoroVoice(name, sid, label, "American English \u00b7 $description", lang = "en-us")

    private fun britishVoice(name: String, sid: Int, label: String, description: String): KokoroVoice =
        KokoroVoice(name, sid, label, "British English \u00b7 $description", lang = "en")
}
