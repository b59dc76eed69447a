/*
 * Turns text into Kokoro speech and back with SpeechTranscriber, using planted placeholder model
 * files, and checks the status each way of failing to transcribe gives.
 */
package app.speech

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class TranscriptionTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a Kokoro reading is transcribed back to its text, long ones in pieces`() = runBlocking {
        val downloader = ModelDownloader(dir)
        readyModel(dir, VoiceCatalog.archive)
        readyModel(dir, SpeechTranscriber.MODEL_ARCHIVE)
        val service = SpeechService(dir.resolve("cache"), listOf(KokoroVoiceProvider(downloader)))
        // Eight sentences, far over 100 characters, so this reading runs past 25 s while the short
        // greeting stays under.
        val long = List(8) { "The quick brown fox, número $it, jumps over the lazy dog's back." }.joinToString(" ")
        SpeechTranscriber(downloader).use { transcriber ->
            for (text in listOf("Hello there, world!", long)) {
                val speech = service.speak("kokoro:af_heart", text)!!
                // Over 100 characters and over 25 s must go together for both texts.
                assertEquals(text.length > 100, speech.durationMs > 25_000)
                val transcript = transcriber.transcribe(speech.file)
                // The transcript is passed as the message, so a failure shows what was heard.
                assertFalse(TextNormalizer.differs(text, transcript), transcript)
            }
        }
    }

    @Test
    fun `says why nothing can be transcribed`() = runBlocking {
        val notWav = Files.writeString(dir.resolve("a.wav"), "hello")
        readyModel(dir, SpeechTranscriber.MODEL_ARCHIVE)
        // The same non-WAV file gives 501 from a transcriber built with 1 and a lambda answering
        // false, 422 with the default arguments, and 503 from SpeechRecognizer.unavailable.
        assertEquals(501, statusOf { SpeechTranscriber(ModelDownloader(dir), 1, { false }).transcribe(notWav) })
        assertEquals(422, statusOf { SpeechTranscriber(ModelDownloader(dir)).transcribe(notWav) })
        assertEquals(503, statusOf { SpeechRecognizer.unavailable.transcribe(notWav) })
    }
}
