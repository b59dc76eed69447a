/*
 * Lists a fixed set of OpenAI voices for the app and turns text into a WAV file through OpenAI's
 * audio/speech endpoint. The API key is read from the supplied function on every listing and every
 * request, so voices become ready as soon as a key appears, with no need to rebuild the provider.
 * installVoice posts a JSON body and streams the reply straight into the output file. A status
 * other than 200 is read back from that same file for an error message and mapped by statusFor to
 * a SpeechException code, while network failures are turned into 503 by sendRequest.
 */
package app.speech

import com.altatix.speech.Voice
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.future.await
import tools.jackson.databind.json.JsonMapper

/**
 * Provides OpenAI's built-in voices. They are available only once an API key is set,
 * and the text is sent to OpenAI to be spoken.
 */
class OpenAiVoiceProvider(
    private val apiKeyProvider: () -> String?,
    private val baseUrl: URI = URI("https://api.openai.com/v1/"),
    private val model: String = "gpt-4o-mini-tts",
    private val httpClient: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) : VoiceProvider {
    override fun getName() = "openai"

    private val mapper = JsonMapper.builder().build()

    override fun getVoices(): List<Voice> {
        // The key is checked once per listing, so every voice in one result shares the same
        // readiness.
        val hasApiKey = apiKeyProvider() != null
        return OPENAI_VOICES.map { voice ->
            Voice(
                id = "openai:$voice",
                engine = "openai",
                label = voice.replaceFirstChar { it.uppercase() },
                about = "OpenAI · the text is sent to OpenAI",
                offline = false,
                ready = hasApiKey,
                needs = if (hasApiKey) null else "Add an OpenAI API key in Settings, under AI",
            )
        }
    }

    override suspend fun installVoice(voiceId: String, inputText: String, output: Path) {
        // The check is against the bare names in OPENAI_VOICES, so "alloy" passes while an id with
        // the "openai:" prefix from getVoices gets 404.
        if (voiceId !in OPENAI_VOICES) {
            throw SpeechException(HttpURLConnection.HTTP_NOT_FOUND, "There is no OpenAI voice $voiceId.")
        }
        val apiKey = apiKeyProvider()
            ?: throw SpeechException(HttpURLConnection.HTTP_CONFLICT, "Add an OpenAI API key in Settings, under AI")

        val request = HttpRequest.newBuilder(baseUrl.resolve("audio/speech"))
            .timeout(Duration.ofMinutes(2))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .POST(
                HttpRequest.BodyPublishers.ofString(
                    mapper.writeValueAsString(
                        mapOf(
                            "model" to model,
                            "voice" to voiceId,
                            "input" to inputText,
                            "instructions" to
                                "Speak as a clear, friendly guide walking someone through an app, at an even pace.",
                            "response_format" to "wav",
                        ),
                    ),
                ),
            )
            .build()
        // The body handler writes whatever comes back into output, whether audio or an error
        // reply.
        val response = sendRequest { httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofFile(output)).await() }
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            val detail = try {
                // A missing field yields an empty string, and any read or parse failure is caught,
                // so the status still reaches the exception.
                mapper.readTree(Files.readString(output)).path("error").path("message").asString("")
            } catch (_: Throwable) {
                ""
            }
            // For example, a 401 whose reply says the key is invalid becomes code 400 with that
            // text, cut to 200 characters.
            throw SpeechException(
                statusFor(response.statusCode()),
                "OpenAI did not read it (${response.statusCode()})" +
                    if (detail.isBlank()) "" else ": ${detail.take(200)}",
            )
        }
    }

    /**
     * 401 and 403 map to 400, 429 passes through unchanged, and everything else, including 5xx,
     * maps to 502.
     */
    private fun statusFor(code: Int): Int =
        when (code) {
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN,
                -> HttpURLConnection.HTTP_BAD_REQUEST // the key is bad, which is the caller's to fix
            429 ->
                429
            else ->
                HttpURLConnection.HTTP_BAD_GATEWAY
        }

    /**
     * Only IOException is wrapped; other exceptions from the block pass through unchanged.
     */
    private suspend fun <T> sendRequest(block: suspend () -> HttpResponse<T>): HttpResponse<T> =
        try {
            block()
        } catch (e: IOException) {
            // OpenAI cannot be reached, which is not the caller's bug.
            throw SpeechException(
                HttpURLConnection.HTTP_UNAVAILABLE,
                "This machine could not reach OpenAI.",
                e,
            )
        }

    /**
     * Each name is both the voice value sent to OpenAI and the suffix of the id shown in
     * getVoices.
     */
    companion object {
        // The built-in OpenAI voices offered here.
        private val OPENAI_VOICES =
            listOf("alloy", "ash", "ballad", "coral", "echo", "fable", "nova", "onyx", "sage", "shimmer", "verse")
    }
}
