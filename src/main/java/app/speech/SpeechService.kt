package app.speech

import com.altatix.speech.Speech
import com.altatix.speech.Voice
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Reads texts aloud and caches the answers. For a text and a voice it finds the file the same text was already read to, or
 * has the voice's engine synthesize one and keeps it for the next reading. A cached file is named by a digest of the voice,
 * the engine's revision and the text, so a different text under the same voice is never answered with the wrong reading.
 */
class SpeechService(
    private val root: Path,
    providers: List<VoiceProvider>,
) {

    private val engines = providers.associateBy { it.name }

    init {
        // associateBy keeps only the last provider for a repeated name, so the map comes out
        // smaller than the list.
        require(engines.size == providers.size) { "Two engines share a name." }
    }

    /** The voices all engines offer together, as a request would name them. */
    fun listVoices(): List<Voice> = engines.values.flatMap { it.voices }

    /** The voice registered under a request's name, or null when there is none. */
    fun findVoice(id: String): Voice? = listVoices().firstOrNull { it.id == id }

    /**
     * A file that reads [text] aloud in [voice], read from disk if it was read before. Throws [SpeechException] when the voice
     * is unknown or the text is empty or too long.
     */
    suspend fun speak(voice: String, text: String): Speech? {
        // The voice is checked before the text, so an unknown voice answers 404 even when the text
        // is empty.
        val (engine, name) = engineAndName(voice)
        // The prompt is trimmed, and findCachedSpeech trims too, so surrounding whitespace maps to
        // the same cached file.
        val prompt = validate(text)

        // Answer from cache if this exact reading exists.
        synthesizeNow(voice, prompt)?.let { return it }

        val fileName = cachePath(voice, engine.revision, prompt)
        val workPath = runInterruptible(Dispatchers.IO) { createWorkPath(fileName) }
        try {
            engine.installVoice(name, prompt, workPath)

            // The work file now holds the reading, so move it into the cache.
            return runInterruptible(Dispatchers.IO) { moveIntoPlace(workPath, fileName) }
        } finally {
            // No work file is left behind, whether the reading succeeded or not.
            withContext(NonCancellable + Dispatchers.IO) {
                // NonCancellable lets this cleanup run after cancellation. After a successful move
                // nothing is left to delete.
                Files.deleteIfExists(workPath)
            }
        }
    }

    /**
     * A file that reads [text] aloud in [voice], read from disk if it exists, or null when it does not. Unlike [speak] it
     * never synthesizes.
     */
    suspend fun synthesizeNow(voice: String, text: String): Speech? =
        runInterruptible(Dispatchers.IO) { findCachedSpeech(voice, text) }

    /** The reading of the exact [text] in [voice], when it is on disk. */
    fun findCachedSpeech(voice: String, text: String): Speech? {
        // An unknown voice counts as a cache miss here instead of an error.
        val engine = runCatching { engineAndName(voice).first }.getOrNull() ?: return null
        val path = cachePath(voice, engine.revision, text.trim())
        if (!Files.isRegularFile(path)) return null
        // An unreadable file is treated as missing, so speak synthesizes the text again.
        return runCatching { Speech(path, WavReader.durationMillis(path)) }.getOrNull()
    }

    /** The engine under a voice's request name, and the voice's name on that engine. */
    private fun engineAndName(voice: String): Pair<VoiceProvider, String> {
        // For "en:amy" the engine is "en" and the name is "amy". Without a ':' the name is empty,
        // so the voice is rejected.
        val engine = engines[voice.substringBefore(':')]
        val name = voice.substringAfter(':', "")
        // The pattern keeps the name to one path segment, since it becomes a folder name in the
        // cache path.
        if (engine == null || name.isEmpty() || !voiceIdPattern.matches(name)) {
            throw SpeechException(HttpURLConnection.HTTP_NOT_FOUND, "There is no voice $voice.")
        }
        return engine to name
    }

    private fun validate(text: String): String {
        val prompt = text.trim()
        if (prompt.isEmpty()) throw SpeechException(HttpURLConnection.HTTP_BAD_REQUEST, "There is nothing to read.")
        if (prompt.length > maxCharacters) {
            throw SpeechException(HttpURLConnection.HTTP_BAD_REQUEST, "A text read at once is at most $maxCharacters characters.")
        }
        return prompt
    }

    /**
     * Where a reading is kept: in a folder for the engine and the voice, under a digest of the voice, the engine's revision
     * and the text.
     */
    private fun cachePath(voice: String, revision: String, text: String): Path {
        // NUL separates the fields, so voice "a" with text "bc" cannot share a digest with voice
        // "ab" with text "c".
        val material = if (revision.isEmpty()) {
            "$voice\u0000$text"
        } else {
            "$voice\u0000$revision\u0000$text"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which become 64 hex characters. A Byte formats with "%02x" as 00
        // to ff, even when negative.
        val name = digest.joinToString(separator = "") { "%02x".format(it) }
        return root.resolve(voice.substringBefore(':')).resolve(voice.substringAfter(':')).resolve("$name.wav")
    }

    companion object {
        /** A voice's name on its engine: 1 to 80 letters, digits, dashes or underscores. */
        private val voiceIdPattern = Regex("[A-Za-z0-9_-]{1,80}")

        /** The longest text read at once. */
        private const val maxCharacters = 2000

        /** A temporary file next to [target], so that moving it there later is a rename. */
        private fun createWorkPath(target: Path): Path {
            Files.createDirectories(target.parent)
            return Files.createTempFile(target.parent, ".speech-", ".wav")
        }

        /** Puts a [workPath] file into the cache at [target] and reports the speech in place there. */
        private fun moveIntoPlace(workPath: Path, target: Path): Speech {
            // It is ready the moment it appears under its name.
            val durationMillis = WavReader.durationMillis(workPath)
            // The duration is read first, so a file that cannot be read never reaches the cache.
            // REPLACE_EXISTING lets a concurrent reading of the same text overwrite the earlier
            // one.
            Files.move(workPath, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return Speech(target, durationMillis)
        }
    }
}
