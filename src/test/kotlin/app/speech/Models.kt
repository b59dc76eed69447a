package app.speech

import java.nio.file.Files
import java.nio.file.Path

/** The Whisper archive's folder and files, as SpeechTranscriber pins them. */
const val WHISPER = "sherpa-onnx-whisper-tiny.en"
val WHISPER_FILES = listOf("tiny.en-encoder.int8.onnx", "tiny.en-decoder.int8.onnx", "tiny.en-tokens.txt")

/** Puts an unpacked model in [cacheDir] as ModelDownloader leaves one: its [files] and .ready. */
fun readyModel(cacheDir: Path, name: String, files: List<String>) {
    for (file in files + ".ready") {
        val path = cacheDir.resolve(name).resolve(file)
        Files.createDirectories(path.parent)
        Files.writeString(path, "no weights")
    }
}

/** Runs [block] and gives the status of the SpeechException it must throw. */
inline fun statusOf(block: () -> Unit): Int =
    try {
        block()
        error("No SpeechException was thrown.")
    } catch (e: SpeechException) {
        e.statusCode
    }
