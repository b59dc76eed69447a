// The library's one short example: lists the voices, reads TEXT aloud in VOICE, then turns the reading
// back into text to check it. Settings come from the environment: SPEECH_MODELS (the models folder,
// default models), OPENAI_API_KEY and OPENAI_BASE_URL (default OpenAI's own).
// Run: mvn -q test-compile exec:java -Dexec.args="VOICE TEXT"
package example

import app.speech.KokoroVoiceProvider
import app.speech.ModelDownloader
import app.speech.OpenAiVoiceProvider
import app.speech.SpeechException
import app.speech.SpeechService
import app.speech.SpeechTranscriber
import app.speech.TextNormalizer
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val (voice, text) = args
    val env = System.getenv()
    val downloader = ModelDownloader(Path.of(env["SPEECH_MODELS"] ?: "models"))
    val apiKey = { env["OPENAI_API_KEY"] }
    val openAi = env["OPENAI_BASE_URL"]?.let { OpenAiVoiceProvider(apiKey, URI(it)) } ?: OpenAiVoiceProvider(apiKey)
    KokoroVoiceProvider(downloader).use { kokoro ->
        SpeechTranscriber(downloader).use { transcriber ->
            val service = SpeechService(Files.createTempDirectory("speech-"), listOf(kokoro, openAi))
            try {
                for (it in service.listVoices()) println("${it.id}\t${it.label}\t${if (it.ready) "ready" else it.needs}")
                val speech = service.speak(voice, text) ?: return@use
                println("Read to ${speech.file}, ${speech.durationMs} ms")
                val transcript = transcriber.transcribe(speech.file)
                println("Heard: $transcript")
                println(if (TextNormalizer.differs(text, transcript)) "It differs from the text." else "It reads as the text.")
            } catch (e: SpeechException) {
                println("${e.statusCode}: ${e.message}")
            }
        }
    }
}
