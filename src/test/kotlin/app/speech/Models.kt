package app.speech

import com.altatix.speech.download.ModelArchive
import java.nio.file.Files
import java.nio.file.Path

/** Puts [archive] unpacked in [cacheDir] as ModelDownloader leaves it: the files it holds and .ready. */
fun readyModel(cacheDir: Path, archive: ModelArchive) {
    for (file in archive.holds + ".ready") {
        val path = cacheDir.resolve(archive.name).resolve(file)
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
