/*
 * Checks WavReader against WAV files it writes itself and against files built by hand, whose
 * channel count, bit depth, data size and chunk order can be set. Samples come back as floats over
 * 32768, stereo is averaged to mono, a file that is not WAV, has data before fmt or has 8-bit
 * samples gives 422, and a data size of 0 or -1 means the samples run to the end of the file.
 */
package app.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class WavReaderTest {
    @TempDir
    lateinit var dir: Path

    /** A WAV file of [frames] 16-bit values, its chunks as given. */
    private fun wav(
        frames: ShortArray,
        channels: Int = 1,
        bits: Int = 16,
        dataSize: Int = frames.size * 2,
        fmtFirst: Boolean = true,
    ): Path {
        // The fmt chunk: tag, size 16, PCM format 1, channels, 8000 Hz, then byte rate and block
        // align for 2 bytes a sample, and last the stated bit depth, which changes only this
        // header field.
        val fmt = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(8000).putInt(8000 * channels * 2)
            .putShort((channels * 2).toShort()).putShort(bits.toShort())
        val data = ByteBuffer.allocate(8 + frames.size * 2).order(ByteOrder.LITTLE_ENDIAN).put("data".toByteArray())
            .putInt(dataSize).apply { frames.forEach { putShort(it) } }
        // Putting data before fmt gives a file whose format is not yet known where its samples
        // start, which the test expects to be refused.
        val chunks = if (fmtFirst) fmt.array() + data.array() else data.array() + fmt.array()
        // The RIFF size counts the 4-byte WAVE tag plus all chunks.
        val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(4 + chunks.size).put("WAVE".toByteArray())
        return Files.write(Files.createTempFile(dir, "", ".wav"), header.array() + chunks)
    }

    @Test
    fun `writes a WAV and reads it back`() {
        val file = dir.resolve("a.wav")
        WavReader.writeWav(FloatArray(16_000) { if (it % 2 == 0) 0.5f else -0.25f }, 16_000, file)
        val audio = WavReader.readWav(file)
        assertEquals(16_000, audio.sampleRate)
        // 0.5 comes back as 16383/32768 and -0.25 as -8191/32768, a little below full scale, since
        // reading divides by 32768.
        assertContentEquals(floatArrayOf(16383 / 32768f, -8191 / 32768f), audio.samples.copyOf(2))
        assertEquals(16_000, audio.samples.size)
        // 16_000 samples at 16 kHz last 1000 ms.
        assertEquals(1000, WavReader.durationMillis(file))
    }

    @Test
    fun `mixes stereo down to mono`() {
        val audio = WavReader.readWav(wav(shortArrayOf(16384, -16384, 16384, 16384), channels = 2))
        // Frames (16384, -16384) and (16384, 16384) average to 0 and 16384, which read as 0 and
        // 0.5.
        assertContentEquals(floatArrayOf(0f, 0.5f), audio.samples)
    }

    @Test
    fun `refuses what it cannot listen to`() {
        assertEquals(422, statusOf { WavReader.readWav(Files.writeString(dir.resolve("x.wav"), "not a wav file at all")) })
        assertEquals(422, statusOf { WavReader.readWav(wav(shortArrayOf(1, 2), fmtFirst = false)) })
        assertEquals(422, statusOf { WavReader.readWav(wav(shortArrayOf(1, 2), bits = 8)) })
    }

    @Test
    fun `an open data size runs to the end of the file`() {
        for (size in listOf(0, -1)) {
            // 800 samples at 8000 Hz are 100 ms, counted from the bytes left in the file since the
            // header gives no size.
            val file = wav(ShortArray(800), dataSize = size)
            assertEquals(800, WavReader.readWav(file).samples.size)
            assertEquals(100, WavReader.durationMillis(file))
        }
    }
}
