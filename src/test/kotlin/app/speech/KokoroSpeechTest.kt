/*
 * Drives SpeechService with only a Kokoro provider whose downloader points at a port where nothing
 * listens, so the tests show what works from files already on disk. Model files are planted with
 * readyModel, and a spoken answer must later come from the cache alone once those files are
 * deleted.
 */
package app.speech

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class KokoroSpeechTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Models and cache are separate folders under the temp dir, so deleting the models leaves
     * every cached reading in place.
     */
    private val models get() = dir.resolve("models")

    /** Nothing listens on port 1, so a download that is tried fails at once. */
    private fun service() =
        SpeechService(dir.resolve("cache"), listOf(KokoroVoiceProvider(ModelDownloader(models, URI("http://127.0.0.1:1/")))))

    @Test
    fun `speaks in a Kokoro voice, then answers from the cache`() = runBlocking {
        readyModel(models, VoiceCatalog.archive)
        val service = service()
        val speech = assertNotNull(service.speak("kokoro:bf_emma", "Good morning"))
        assertTrue(speech.file.startsWith(dir.resolve("cache")) && speech.durationMs > 0)

        // With the model gone, a second synthesis would fail: the cache answers instead.
        ModelDownloader.deleteRecursively(models)
        // Surrounding spaces and a newline must still find the same cached reading.
        assertEquals(speech, service.speak("kokoro:bf_emma", "  Good morning \n"))
        assertEquals(speech, service.synthesizeNow("kokoro:bf_emma", "Good morning"))
        assertEquals(speech, service.findCachedSpeech("kokoro:bf_emma", "Good morning"))
        assertNull(service.findCachedSpeech("kokoro:bf_emma", "Good evening"))
        // A text not yet cached needs the deleted model, and the download that would replace it
        // cannot connect, which must give 503.
        assertEquals(503, statusOf { service.speak("kokoro:bf_emma", "Good evening") })
    }

    @Test
    fun `refuses unknown voices and bad texts`() = runBlocking {
        val service = service()
        // 404 comes for a provider that is not listed, even with empty text, for an unknown voice
        // name, and for an id with no voice part after the provider.
        assertEquals(404, statusOf { service.speak("piper:amy", "") })
        assertEquals(404, statusOf { service.speak("kokoro:nobody", "Hello") })
        assertEquals(404, statusOf { service.speak("kokoro", "Hello") })
        // 400 comes for text that is blank once trimmed and for 2001 characters, so the length
        // limit lies below that.
        assertEquals(400, statusOf { service.speak("kokoro:bf_emma", "  ") })
        assertEquals(400, statusOf { service.speak("kokoro:bf_emma", "a".repeat(2001)) })
    }

    @Test
    fun `lists the Kokoro voices with the download they need`() {
        val service = service()
        val voices = service.listVoices()
        assertEquals(listOf("af_heart", "af_bella", "am_michael", "bf_emma", "bm_george").map { "kokoro:$it" }, voices.map { it.id })
        // Before any model is present every voice is still ready and offline, and reports the
        // whole archive's size as the download it needs.
        assertTrue(voices.all { it.ready && it.offline && it.downloadBytes == VoiceCatalog.archive.bytes })
        readyModel(models, VoiceCatalog.archive)
        // With the model in place, looking the voice up shows no download still needed.
        assertNull(assertNotNull(service.findVoice("kokoro:am_michael")).downloadBytes)
        // Listing and looking up voices must not create the cache folder.
        assertFalse(Files.exists(dir.resolve("cache")))
    }
}
