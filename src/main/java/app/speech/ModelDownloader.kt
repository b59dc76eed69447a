package app.speech

import com.altatix.speech.download.ModelArchive
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpClient.Redirect
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Fetches a pinned model archive from a GitHub release, verifies it, and unpacks it into the
 * model cache.
 */
class ModelDownloader(
    private val cacheDir: Path,
    private val baseUri: URI = URI.create("https://github.com/k2-fsa/sherpa-onnx/releases/download/"),
    private val client: HttpClient =
        HttpClient.newBuilder()
            .followRedirects(Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {

    /** One lock per archive, so concurrent requests for the same archive do one download. */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** A model already on disk, or null when it still needs fetching. */
    fun findReadyPath(archive: ModelArchive): Path? {
        val dir = cacheDir.resolve(archive.name)
        return dir.takeIf { Files.isRegularFile(dir.resolve(".ready")) }
    }

    /**
     * The unpacked model directory, downloading and verifying it on first use.
     *
     * Throws [SpeechException] when GitHub cannot be reached or the bytes are not the ones pinned.
     */
    suspend fun fetch(archive: ModelArchive): Path {
        // This fast path returns an existing model without taking the lock.
        findReadyPath(archive)?.let { return it }
        // All callers for the same archive name share one Mutex.
        val lock = locks.computeIfAbsent(archive.name) { Mutex() }
        lock.withLock {
            // Checked again under the lock, so a caller that waited while another fetched the same
            // archive gets the finished model rather than a second download.
            findReadyPath(archive)?.let { return it }
            return download(archive)
        }
    }

    private suspend fun download(archive: ModelArchive): Path {
        // createTempDirectory below needs cacheDir to exist.
        runInterruptible(Dispatchers.IO) { Files.createDirectories(cacheDir) }

        val request =
            HttpRequest.newBuilder(baseUri.resolve("${archive.release}/${archive.name}.tar.bz2"))
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build()
        val response =
            try {
                client.sendAsync(request, BodyHandlers.ofInputStream()).await()
            } catch (cause: IOException) {
                throw SpeechException(
                    HttpURLConnection.HTTP_UNAVAILABLE,
                    "${archive.label} could not be downloaded: this machine could not reach GitHub.",
                    cause,
                )
            }

        // The staging directory sits inside cacheDir so the final ATOMIC_MOVE stays on one
        // filesystem; across filesystems that option makes the move throw instead.
        val staging =
            try {
                runInterruptible(Dispatchers.IO) { Files.createTempDirectory(cacheDir, ".download-") }
            } catch (cause: Throwable) {
                response.body().close()
                throw cause
            }
        try {
            return runInterruptible(Dispatchers.IO) { saveAndUnpack(response, archive, staging) }
        } finally {
            // The body is closed even when cancellation stops saveAndUnpack from starting, and the
            // staging directory is removed whether the download succeeded or not.
            withContext(Dispatchers.IO + NonCancellable) {
                response.body().close()
                Unpacker.deleteRecursively(staging)
            }
        }
    }

    private fun saveAndUnpack(response: HttpResponse<InputStream>, archive: ModelArchive, staging: Path): Path {
        try {
            // The body is closed on every path, including the non-200 rejection just below.
            response.body().use { body ->
                if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                    throw SpeechException(
                        HttpURLConnection.HTTP_BAD_GATEWAY,
                        "${archive.label} could not be downloaded (GitHub answered ${response.statusCode()}).",
                    )
                }
                val archiveFile = staging.resolve("model.tar.bz2")
                val digest = MessageDigest.getInstance("SHA-256")
                val size: Long =
                    try {
                        // The digest is updated as bytes pass through to disk, so the file is
                        // never read a second time.
                        Files.copy(DigestInputStream(body, digest), archiveFile)
                    } catch (cause: IOException) {
                        // An interrupted copy is rethrown as is rather than reported as a broken download.
                        if (wasInterrupted(cause)) throw cause
                        throw SpeechException(
                            HttpURLConnection.HTTP_UNAVAILABLE,
                            "${archive.label} stopped arriving part way through its download.",
                            cause,
                        )
                    }

                // Lower-case hex, two digits per byte, so the 32-byte SHA-256 becomes 64
                // characters; a byte of -1 formats as "ff". The comparison with archive.sha256 is
                // case-sensitive.
                val fetched = digest.digest().joinToString("") { "%02x".format(it) }
                // The size and the digest must both match before anything is unpacked.
                if (size != archive.bytes || fetched != archive.sha256) {
                    throw SpeechException(
                        HttpURLConnection.HTTP_BAD_GATEWAY,
                        "${archive.label} that arrived is not the one expected (its size or checksum " +
                            "differs), so it was not kept.",
                    )
                }

                val unpacked = Files.createDirectories(staging.resolve("unpacked"))
                Unpacker.extractTarBz2(archiveFile, unpacked)

                val model = unpacked.resolve(archive.name)
                // Fails on the first listed file that did not arrive, and names it.
                archive.holds.firstOrNull { !Files.isRegularFile(model.resolve(it)) }?.let { missing ->
                    throw SpeechException(
                        HttpURLConnection.HTTP_BAD_GATEWAY,
                        "${archive.label} arrived without $missing.",
                    )
                }

                // Advertise ready only once every byte is verified and written: Files.move is atomic
                // on the same filesystem, so a crash mid-download leaves no half model behind.
                Files.createFile(model.resolve(".ready"))
                val destination = cacheDir.resolve(archive.name)
                Unpacker.deleteRecursively(destination)
                Files.move(model, destination, StandardCopyOption.ATOMIC_MOVE)
                return destination
            }
        } catch (cause: IOException) {
            // Reported as InterruptedException so runInterruptible turns it into coroutine
            // cancellation rather than a download failure.
            if (wasInterrupted(cause)) throw InterruptedException()
            throw cause
        }
    }

    /**
     * A blocking read may surface an interrupt as a wrapped IOException or just leave the thread's
     * interrupt flag set, so both are checked.
     */
    private fun wasInterrupted(cause: IOException): Boolean =
        cause.cause is InterruptedException || Thread.currentThread().isInterrupted

    /** Unpacks `tar.bz2` archives and removes directory trees. */
    companion object Unpacker {

        fun extractTarBz2(archiveFile: Path, into: Path) {
            // Absolute and normalized so the startsWith check compares paths of the same form as
            // each target.
            val destination = into.toAbsolutePath().normalize()
            TarArchiveInputStream(
                BZip2CompressorInputStream(BufferedInputStream(Files.newInputStream(archiveFile)))
            ).use { tar ->
                while (true) {
                    // Lets cancellation stop a long extraction between entries.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    val entry = tar.nextEntry ?: break
                    // For example, "a/../../x" normalizes to a path above destination, and "."
                    // normalizes to destination itself; both are rejected below.
                    val target = destination.resolve(entry.name).normalize()

                    // Reject entries that would land outside the destination or on it.
                    if (!target.startsWith(destination) || target == destination) {
                        throw SpeechException(
                            HttpURLConnection.HTTP_BAD_GATEWAY,
                            "An archive names a path outside its folder: ${entry.name.take(80)}.",
                        )
                    }
                    when {
                        entry.isDirectory -> Files.createDirectories(target)
                        entry.linkFlag == TarConstants.LF_NORMAL || entry.linkFlag == TarConstants.LF_OLDNORM -> {
                            // An archive need not list a directory before the files inside it.
                            Files.createDirectories(target.parent)
                            // The tar stream yields only the current entry's bytes, so this copies
                            // exactly one file.
                            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                        }
                        else -> {
                            // Symlinks, hardlinks and devices have no business in a model archive.
                            throw SpeechException(
                                HttpURLConnection.HTTP_BAD_GATEWAY,
                                "An archive holds something that is not a file: ${entry.name.take(80)}.",
                            )
                        }
                    }
                }
            }
        }

        /** Deletes a directory tree, deepest paths first; does nothing when it does not exist. */
        fun deleteRecursively(path: Path) {
            if (!Files.exists(path)) return
            Files.walk(path).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
