/*
 * Turns float sample arrays into mono 16-bit PCM WAV files and reads WAV files back, either as a
 * length in milliseconds or as samples mixed down to mono. Both read paths go through openWav,
 * which checks the RIFF header, walks the chunks to the data chunk and hands the parsed fmt chunk
 * and the sample span to durationOf or decodeSamples. Those two read the fmt buffer at fixed
 * offsets, so all sixteen bytes must be filled before the data chunk is reached. Malformed or
 * unsupported files end in a SpeechException with status 422.
 */
package app.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.text.Charsets

/** Reads and writes uncompressed sixteen-bit WAV files. */
internal object WavReader {
    private const val PCM_FORMAT = 1
    private const val BITS_PER_SAMPLE = 16
    private const val BYTE_BITS = 8
    private const val SAMPLE_SCALE = 32_768.0f
    /**
     * The canonical header is 12 bytes of RIFF header, an 8-byte fmt chunk header with a 16-byte
     * fmt body, and an 8-byte data chunk header.
     */
    private const val WAV_HEADER_SIZE = 44
    private const val RIFF_HEADER_SIZE = 12
    private const val CHUNK_HEADER_SIZE = 8
    private const val CHUNK_ID_SIZE = 4
    private const val FMT_CHUNK_SIZE = 16
    /**
     * Serves both as a mask that reads a 32-bit chunk size as unsigned and as the size some
     * writers leave when the length is unknown.
     */
    private const val DATA_SIZE_MAX = 0xFFFF_FFFFL

    fun writeWav(samples: FloatArray, sampleRate: Int, file: Path) {
        require(sampleRate > 0) { "A sample rate is positive." }
        // Two bytes per sample, since every file written here is mono: 1000 samples give 2000
        // bytes and a 2044-byte file.
        val pcmBytes = samples.size * (BITS_PER_SAMPLE / BYTE_BITS)
        val wav = ByteBuffer.allocate(WAV_HEADER_SIZE + pcmBytes).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.UTF_8))
            // The RIFF size counts everything after its own 8 bytes, so 36 plus the sample bytes.
            putInt(WAV_HEADER_SIZE - CHUNK_HEADER_SIZE + pcmBytes)
            put("WAVE".toByteArray(Charsets.UTF_8))
            put("fmt ".toByteArray(Charsets.UTF_8))
            putInt(FMT_CHUNK_SIZE)
            putShort(PCM_FORMAT.toShort())
            // One channel, so the byte rate below is the sample rate times two and the block align
            // is two.
            putShort(1)
            putInt(sampleRate)
            putInt(sampleRate * (BITS_PER_SAMPLE / BYTE_BITS))
            putShort((BITS_PER_SAMPLE / BYTE_BITS).toShort())
            putShort(BITS_PER_SAMPLE.toShort())
            put("data".toByteArray(Charsets.UTF_8))
            putInt(pcmBytes)
            // Samples are clamped to [-1, 1] and scaled by 32767, so 0.5 becomes 16383 and 1.5
            // becomes 32767.
            samples.forEach { sample ->
                putShort((sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
            }
        }
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(file, wav.array())
    }

    /** The length of the recording at [file] in milliseconds, from its data size and byte rate. */
    fun durationMillis(file: Path): Long = openWav(file) { channel, fmt, samplesOffset, dataSize ->
        durationOf(channel, fmt, samplesOffset, dataSize)
    }

    /** The recording at [file], decoded to mono. */
    fun readWav(file: Path): AudioSamples = openWav(file) { channel, fmt, samplesOffset, dataSize ->
        decodeSamples(channel, fmt, samplesOffset, dataSize)
    }

    /**
     * Walks the WAV chunks at [file] up to its data chunk, then runs [block]
     * over the channel, the fmt chunk, where the samples start and how many
     * bytes they take.
     */
    private fun <T> openWav(file: Path, block: (FileChannel, ByteBuffer, Long, Long) -> T): T =
        FileChannel.open(file, StandardOpenOption.READ).use { channel ->
            val size = channel.size()
            val header = ByteBuffer.allocate(RIFF_HEADER_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
            // A file shorter than 12 bytes leaves the buffer short, and the remaining check below
            // turns that into a 422.
            channel.read(header, 0)
            header.flip()
            if (header.remaining() < RIFF_HEADER_SIZE ||
                readChunkId(header, 0) != "RIFF" ||
                readChunkId(header, CHUNK_HEADER_SIZE) != "WAVE"
            ) {
                throw SpeechException(422, "This is not a WAV file.")
            }

            val fmt = ByteBuffer.allocate(FMT_CHUNK_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
            var offset = RIFF_HEADER_SIZE.toLong()
            var formatKnown = false
            // Chunks are scanned in file order, and any chunk other than fmt or data is stepped
            // over by its declared size.
            while (offset + CHUNK_HEADER_SIZE <= size) {
                val chunkHeader = ByteBuffer.allocate(CHUNK_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                channel.read(chunkHeader, offset)
                chunkHeader.flip()
                val chunkId = readChunkId(chunkHeader, 0)
                // The mask keeps sizes above 2 GiB positive; the absolute read takes the size from
                // index 4, right after the four-byte id.
                val chunkSize = chunkHeader.getInt(CHUNK_ID_SIZE).toLong() and DATA_SIZE_MAX
                val dataOffset = offset + CHUNK_HEADER_SIZE

                if (chunkId == "fmt ") {
                    fmt.clear()
                    channel.read(fmt, dataOffset)
                    // A later fmt chunk replaces an earlier one, and a short chunk or a short read
                    // leaves the format unknown.
                    formatKnown = chunkSize >= FMT_CHUNK_SIZE && fmt.position() == FMT_CHUNK_SIZE
                } else if (chunkId == "data") {
                    if (!formatKnown) {
                        throw SpeechException(422, "This WAV file says nothing of its format before its sound.")
                    }
                    val remaining = size - dataOffset
                    // A size of 0, 0xFFFFFFFF or one past the end of the file means the data runs to the end.
                    val dataSize = if (chunkSize == 0L || chunkSize == DATA_SIZE_MAX || chunkSize > remaining) {
                        remaining
                    } else {
                        chunkSize
                    }
                    return@use block(channel, fmt, dataOffset, dataSize)
                }
                // For example, a 17-byte chunk at offset 12 puts the next chunk at 12 + 8 + 17 + 1
                // = 38.
                offset = dataOffset + chunkSize + (chunkSize and 1L) // Chunks are word-aligned.
            }
            throw SpeechException(422, "This WAV file holds no sound.")
        }

    /**
     * Absolute gets leave the buffer position unchanged, so ids can be read at any offset.
     */
    private fun readChunkId(header: ByteBuffer, offset: Int): String =
        ByteArray(CHUNK_ID_SIZE) { index -> header.get(offset + index) }.toString(Charsets.US_ASCII)

    private fun durationOf(channel: FileChannel, fmt: ByteBuffer, samplesOffset: Long, dataSize: Long): Long {
        // The byte rate sits at offset 8 of the fmt chunk; 88200 data bytes at 44100 bytes per
        // second give 2000 ms.
        val byteRate = fmt.getInt(8)
        if (byteRate <= 0) {
            throw SpeechException(422, "This WAV file says nothing of its format before its sound.")
        }
        return dataSize * 1000 / byteRate
    }

    private fun decodeSamples(channel: FileChannel, fmt: ByteBuffer, samplesOffset: Long, dataSize: Long): AudioSamples {
        // In the fmt layout, format is at 0, channel count at 2, sample rate at 4 and bits per
        // sample at 14, all little-endian, with 16-bit fields read as unsigned.
        val format = fmt.getShort(0).toInt() and 0xFFFF
        val channels = fmt.getShort(2).toInt() and 0xFFFF
        val sampleRate = fmt.getInt(4)
        val bitsPerSample = fmt.getShort(14).toInt() and 0xFFFF
        if (format != PCM_FORMAT || bitsPerSample != BITS_PER_SAMPLE || channels < 1 || sampleRate <= 0) {
            throw SpeechException(
                422,
                "Only 16-bit PCM WAV files can be listened to: this one is encoding $format, $bitsPerSample bits, " +
                    "$channels channels, $sampleRate Hz.",
            )
        }

        val frameBytes = (BITS_PER_SAMPLE / BYTE_BITS) * channels
        // A trailing partial frame is dropped: 10 data bytes in stereo give two frames of four
        // bytes each.
        val frames = dataSize / frameBytes
        // The frames must fit in one array.
        val length = if (frames > Int.MAX_VALUE) {
            throw SpeechException(422, "This WAV file is too long to listen to at once.")
        } else {
            frames.toInt()
        }
        val data = ByteBuffer.allocate(length * frameBytes).order(ByteOrder.LITTLE_ENDIAN)
        // A read that returns 0 or -1 ends the loop, so a file shorter than its stated data size
        // yields fewer samples instead of failing.
        while (data.hasRemaining() && channel.read(data, samplesOffset + data.position()) > 0) {
            // Reads until the buffer is full or the channel gives no more.
        }
        // The short view keeps the byte buffer's little-endian order and covers only the bytes
        // actually read.
        val shorts = data.flip().asShortBuffer()

        // Mixes every channel of a frame down to one mono sample.
        val samples = FloatArray(shorts.remaining() / channels) { index ->
            val frame = (0 until channels).fold(0) { sum, channelIndex ->
                sum + shorts.get(index * channels + channelIndex)
            }
            // Dividing by channels times 32768 averages the frame: stereo 16384 and 16384 give
            // 0.5, while 16384 and -16384 give 0.
            frame / (channels * SAMPLE_SCALE)
        }
        return AudioSamples(samples, sampleRate)
    }
}
