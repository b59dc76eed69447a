package app.speech

import com.altatix.speech.kokoro.KokoroVoice
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.net.HttpURLConnection
import java.nio.file.Path

/** Why offline voices can't be used, said by the engine and by the voices it speaks. */
internal const val OFFLINE_UNSUPPORTED = "Offline voices do not run on this machine."

/** Kokoro speaking through sherpa-onnx. */
internal class KokoroEngine(
    modelDir: Path,
    initialVoice: KokoroVoice,
    numThreads: Int,
) : SpeechEngine {

    /**
     * The language is set once here from the initial voice; synthesize changes only the speaker
     * id. Only a native-library load failure becomes a 501; other construction errors pass
     * through.
     */
    private val tts = try {
        OfflineTts(
            OfflineTtsConfig.builder()
                .setModel(
                    OfflineTtsModelConfig.builder()
                        .setKokoro(
                            OfflineTtsKokoroModelConfig.builder()
                                .setModel(modelDir.resolve("model.int8.onnx").toString())
                                .setVoices(modelDir.resolve("voices.bin").toString())
                                .setTokens(modelDir.resolve("tokens.txt").toString())
                                .setDataDir(modelDir.resolve("espeak-ng-data").toString())
                                // Values such as "en" or "en-us".
                                .setLang(initialVoice.lang)
                                .build(),
                        )
                        .setNumThreads(numThreads)
                        .setDebug(false)
                        .build(),
                )
                .build(),
        )
    } catch (fault: UnsatisfiedLinkError) {
        // The native library does not load on this machine.
        throw SpeechException(
            HttpURLConnection.HTTP_NOT_IMPLEMENTED,
            OFFLINE_UNSUPPORTED,
            fault,
        )
    }

    /**
     * Speaks [text] as speaker [speakerId] at [speed]. The progress callback
     * stops generation once the thread is interrupted, and an interrupted
     * thread gets no audio back.
     */
    override fun synthesize(text: String, speakerId: Int, speed: Float): AudioSamples {
        val generated = tts.generateWithCallback(text, speakerId, speed) {
            if (Thread.currentThread().isInterrupted) 0 else 1
        }
        // isInterrupted does not clear the flag, so the caller still sees the thread interrupted;
        // any partial audio is dropped.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        return AudioSamples(generated.samples, generated.sampleRate)
    }

    /**
     * Frees the native engine; synthesize must not be called after this.
     */
    override fun shutdown() = tts.release()
}
