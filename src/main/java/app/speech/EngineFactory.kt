package app.speech

import com.altatix.speech.Voice
import com.altatix.speech.kokoro.KokoroVoice
import java.net.HttpURLConnection
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Builds the Kokoro engine. */
private val createEngine: (Path, KokoroVoice, Int) -> KokoroEngine = ::KokoroEngine

/**
 * Speaks the Kokoro voices of [VoiceCatalog] offline, with the model that [downloader] fetches on
 * first use. The engine is made on the first reading and kept until the provider is closed.
 */
class KokoroVoiceProvider(
    private val downloader: ModelDownloader,
    private val threadCount: Int = SpeechTranscriber.defaultThreadCount,
) : VoiceProvider,
    AutoCloseable {

    /** Guards engine, so only one reading is synthesized at a time. */
    private val lock = Mutex()
    private var engine: SpeechEngine? = null

    override fun getName() = "kokoro"

    override fun getVoices(): List<Voice> {
        val ready = PlatformDetector.hasNativeLibrary()
        // The model's size is shown only while it still has to be downloaded.
        val downloadBytes = VoiceCatalog.archive.bytes.takeIf { downloader.findReadyPath(VoiceCatalog.archive) == null }
        return VoiceCatalog.voices.map { voice ->
            Voice(
                id = "kokoro:${voice.name}",
                engine = "kokoro",
                label = voice.label,
                about = voice.about,
                offline = true,
                ready = ready,
                needs = if (ready) null else OFFLINE_UNSUPPORTED,
                downloadBytes = downloadBytes,
            )
        }
    }

    override suspend fun installVoice(voiceId: String, inputText: String, output: Path) {
        val voice = VoiceCatalog.findVoice(voiceId) ?: throw SpeechException(HttpURLConnection.HTTP_NOT_FOUND, "There is no Kokoro voice $voiceId.")
        val modelDir = downloader.fetch(VoiceCatalog.archive)
        lock.withLock {
            runInterruptible(Dispatchers.IO) {
                // Made on first use under the lock; the language stays that of the first voice.
                val kokoro = engine ?: createEngine(modelDir, voice, threadCount).also { engine = it }
                val audio = kokoro.synthesize(inputText, voice.speaker, 1.0f)
                WavReader.writeWav(audio.samples, audio.sampleRate, output)
            }
        }
    }

    override fun close() {
        // If a reading holds the lock, close returns at once and the engine stays loaded.
        if (!lock.tryLock()) return
        try {
            engine?.shutdown()
            engine = null
        } finally {
            lock.unlock()
        }
    }
}
