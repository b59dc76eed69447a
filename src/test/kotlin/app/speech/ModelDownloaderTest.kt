/*
 * Tests ModelDownloader against a local HTTP server that serves tar.bz2 archives built on the fly
 * for a model named m. A good archive must be fetched once, checked against its pinned size and
 * SHA-256, unpacked under the cache with a .ready marker, and then found again with no further
 * request. A wrong size or hash, a path that climbs out, a symlink, a missing file or a 404 must
 * give 502, an unreachable server 503, and none of them may leave anything in the cache.
 */
package app.speech

import com.altatix.speech.download.ModelArchive
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.jupiter.api.io.TempDir

class ModelDownloaderTest {
    @TempDir
    lateinit var cache: Path

    /** Stands where GitHub's release downloads are: answers what [served] holds, 404 otherwise. */
    private val served = mutableMapOf<String, ByteArray>()
    /**
     * Counts every request, so a test can show that a second fetch never reached the server.
     */
    private var requests = 0
    /**
     * Port 0 lets the system pick a free port; the downloader's base URI reads it back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests++
            val body = served[exchange.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, which the 404 answer needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        start()
    }
    /**
     * Each access builds a new downloader sharing only the cache folder, so anything remembered
     * between fetches must live on disk.
     */
    private val downloader get() = ModelDownloader(cache, URI("http://127.0.0.1:${server.address.port}/"))

    @AfterTest
    fun stop() = server.stop(0)

    /** A tar.bz2 of [entries], each a path and its text, or null for a symlink, served as model "m". */
    private fun serve(vararg entries: Pair<String, String?>): ModelArchive {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(bytes)).use { tar ->
            for ((name, text) in entries) {
                // A null text makes a symlink entry pointing outside the archive, which the fetch
                // must refuse.
                val entry = if (text == null) TarArchiveEntry(name, TarConstants.LF_SYMLINK) else TarArchiveEntry(name)
                val data = text?.toByteArray() ?: ByteArray(0)
                if (text == null) entry.linkName = "/etc/passwd" else entry.size = data.size.toLong()
                tar.putArchiveEntry(entry)
                tar.write(data)
                tar.closeArchiveEntry()
            }
        }
        // Every call replaces what is served at the one path for model m, so the latest archive
        // built is the one downloaded.
        val archive = bytes.toByteArray().also { served["/asr-models/m.tar.bz2"] = it }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        // Entries are named under m/ while the listed files are relative to it, matching the cache
        // folder m that the fetch returns.
        return ModelArchive("m", "asr-models", "The test model", archive.size.toLong(), sha256, listOf("a.onnx", "d/b.txt"))
    }

    @Test
    fun `fetches, verifies and unpacks an archive once`() = runBlocking {
        val archive = serve("m/a.onnx" to "weights", "m/d/b.txt" to "tokens")
        val model = downloader.fetch(archive)
        assertEquals(cache.resolve("m"), model)
        assertEquals("tokens", Files.readString(model.resolve("d/b.txt")))
        assertTrue(Files.exists(model.resolve(".ready")))
        assertEquals(model, downloader.findReadyPath(archive))
        assertEquals(model, downloader.fetch(archive))
        // The second fetch, from a fresh downloader, was answered from disk.
        assertEquals(1, requests)
    }

    @Test
    fun `refuses an archive that is not the one pinned, and keeps nothing`() = runBlocking {
        val archive = serve("m/a.onnx" to "weights", "m/d/b.txt" to "tokens")
        // One byte more than the pinned size, or a hash that does not match, must each be refused.
        for (wrong in listOf(archive.copy(bytes = archive.bytes + 1), archive.copy(sha256 = "0".repeat(64)))) {
            assertEquals(502, statusOf { downloader.fetch(wrong) })
        }
        assertEquals(502, statusOf { downloader.fetch(serve("m/../../x" to "escape")) })
        assertEquals(502, statusOf { downloader.fetch(serve("m/a.onnx" to null)) })
        // An archive lacking one of the files it is said to hold fails with a message naming the
        // model's label and the missing file.
        val missing = runCatching { downloader.fetch(serve("m/a.onnx" to "weights")) }.exceptionOrNull() as SpeechException
        assertEquals(502 to "The test model arrived without d/b.txt.", missing.statusCode to missing.message)
        served.clear()
        // With nothing served the server answers 404, reported as 502; once the server stops the
        // connection fails, reported as 503.
        assertEquals(502, statusOf { downloader.fetch(archive) })
        server.stop(0)
        assertEquals(503, statusOf { downloader.fetch(archive) })
        // No failed fetch may leave a file or folder behind.
        Files.list(cache).use { assertEquals(0, it.count()) }
    }
}
