/*
 * Runs OpenAiVoiceProvider through SpeechService against a Python process started on a free port
 * and given the one key it accepts. The init block waits until that port takes connections or the
 * process exits, and each test destroys the process afterwards. The tests show which status each
 * failure brings: no key 409, a rejected key 400 carrying the server's message, an unreachable
 * server 503, and installing an OpenAI voice 404.
 */
package app.speech

import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Runs against stubs/openai's stand-in of OpenAI's speech endpoint, started here on a free port. */
class OpenAiSpeechTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Opens and closes a socket only to learn a free port number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = ProcessBuilder("python3", "stubs/openai/speech_server.py", "$port", "sk-right").inheritIO().start()

    init {
        // Stops waiting once the process has exited, so a failed start cannot hang the test.
        while (stub.isAlive && runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
    }

    @AfterTest
    fun stop() {
        stub.destroy()
    }

    private fun service(key: String?, port: Int = this.port) =
        SpeechService(dir, listOf(OpenAiVoiceProvider({ key }, URI("http://127.0.0.1:$port/v1/"))))

    @Test
    fun `speaks in an OpenAI voice with the right key`() = runBlocking {
        val speech = service("sk-right").speak("openai:nova", "Good morning")!!
        assertTrue(speech.file.startsWith(dir) && speech.durationMs > 0)
    }

    @Test
    fun `answers what keeps an OpenAI voice from speaking`() = runBlocking {
        val keyless = service(null)
        assertTrue(keyless.listVoices().all { !it.ready && it.needs == "Add an OpenAI API key in Settings, under AI" })
        assertEquals(409, statusOf { keyless.speak("openai:nova", "Hello") })
        val wrong = runCatching { service("sk-wrong").speak("openai:nova", "Hello") }.exceptionOrNull() as SpeechException
        assertEquals(400, wrong.statusCode)
        assertTrue("Incorrect API key provided." in wrong.message, wrong.message)
        // A port just freed has no listener, so connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(503, statusOf { service("sk-right", closed).speak("openai:nova", "Hello") })
        val provider = OpenAiVoiceProvider({ "sk-right" }, URI("http://127.0.0.1:$port/v1/"))
        assertEquals(404, statusOf { provider.installVoice("openai:nova", "Hello", dir.resolve("out.wav")) })
    }
}
