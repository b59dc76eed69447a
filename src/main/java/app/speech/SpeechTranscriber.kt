package app.speech

import com.altatix.speech.download.ModelArchive

import java.net.HttpURLConnection
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [app.speech.SpeechRecognizer] that turns WAV files into transcripts with sherpa-onnx and
 * Whisper on this device. The audio is first split into pieces by [app.speech.AudioSplitter], then
 * every piece is transcribed in turn and the non-empty results are joined into one transcript. The
 * Whisper model is loaded on first use and reused by later calls; it is released when the
 * transcriber is closed.
 */
class SpeechTranscriber(
    private val downloader: ModelDownloader,
    private val threadCount: Int,
    private val isAvailable: () -> Boolean,
    private val recognizerFactory: (Path, Int) -> SessionLabeler,
) : SpeechRecognizer,
    AutoCloseable {

    /**
     * Half the processors, kept within 1 to 4: 16 cores give 4, 6 give 3, and 1 gives 1.
     */
    constructor(
        downloader: ModelDownloader,
        threadCount: Int = defaultThreadCount,
        isAvailable: () -> Boolean = ::isSpeechSupported,
    ) : this(downloader, threadCount, isAvailable, ::WhisperRecognizer)

    /**
     * Guards recognizer, so only one transcription decodes at a time.
     */
    private val lock = Mutex()
    private var recognizer: SessionLabeler? = null

    override suspend fun transcribe(path: Path): String {
        if (!isAvailable()) {
            throw SpeechException(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "Speech cannot be turned back into text on this machine.")
        }

        // Reading, splitting and downloading happen before taking the lock, so only decoding waits
        // on other calls.
        val pieces = runInterruptible(Dispatchers.IO) { loadSamples(path) }

        val modelPath = downloader.fetch(MODEL_ARCHIVE)

        lock.withLock {
            return runInterruptible(Dispatchers.IO) { transcribeSamples(modelPath, pieces) }
        }
    }

    override fun close() {
        // If a transcription holds the lock, close returns at once and the model stays loaded.
        if (!lock.tryLock()) {
            return
        }
        try {
            recognizer?.release()
            recognizer = null
        } finally {
            lock.unlock()
        }
    }

    private fun transcribeSamples(modelPath: Path, pieces: List<AudioSamples>): String {
        // Created on first use under the lock and kept until close.
        val model = recognizer ?: recognizerFactory(modelPath, threadCount).also { recognizer = it }

        val lines = mutableListOf<String>()
        for (piece in pieces) {
            // runInterruptible interrupts this thread on cancellation; checking between pieces
            // stops before the next one starts.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            lines.add(model.transcribe(piece).trim())
        }

        // Blank pieces are dropped so no double spaces appear; with no pieces the result is empty.
        return lines.filter { it.isNotEmpty() }.joinToString(" ")
    }

    companion object {
        /** Half the processors, kept within 1 to 4; the Kokoro voices use it too. */
        internal val defaultThreadCount = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)

        private fun isSpeechSupported(): Boolean = PlatformDetector.hasNativeLibrary()

        internal val MODEL_ARCHIVE = ModelArchive(
            name = "sherpa-onnx-whisper-tiny.en",
            release = "asr-models",
            label = "The Whisper model",
            bytes = 118_071_777,
            sha256 = "2bd6cf965c8bb3e068ef9fa2191387ee63a9dfa2a4e37582a8109641c20005dd",
            holds = listOf("tiny.en-encoder.int8.onnx", "tiny.en-decoder.int8.onnx", "tiny.en-tokens.txt"),
        )

        /**
         * Reads the WAV file and splits its samples into pieces for transcription.
         */
        private fun loadSamples(path: Path): List<AudioSamples> =
            AudioSplitter.split(
                WavReader.readWav(path),
            )
    }
}
