/*
 * Checks AudioSplitter.split on made-up mono audio at 1000 samples a second, so sample counts read
 * directly as milliseconds. A long clip must be cut inside its one quiet stretch with no sample
 * lost or added, a short clip must come back as one piece, and impossible option combinations must
 * be refused.
 */
package app.speech

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AudioSplitterTest {
    /**
     * At 1000 samples a second one sample is one millisecond, so 25_000 samples are 25 s and
     * 20_000 samples mark 20.0 s.
     */
    private val rate = 1000

    @Test
    fun `cuts long audio inside its quiet stretch`() {
        // 40 s of sound, quiet from 20.0 to 20.5 s.
        val audio = AudioSamples(FloatArray(40_000) { if (it in 20_000 until 20_500) 0f else 0.3f }, rate)
        val pieces = AudioSplitter.split(audio)
        // The first cut must land within the silent samples 20_000 to 20_500, and no piece may
        // pass 25 s.
        assertTrue(pieces[0].samples.size in 20_000..20_500)
        assertTrue(pieces.all { it.samples.size <= 25_000 })
        assertEquals(40_000, pieces.sumOf { it.samples.size })
    }

    @Test
    fun `gives short audio back whole`() {
        val audio = AudioSamples(FloatArray(25_000) { 0.3f }, rate)
        val pieces = AudioSplitter.split(audio)
        assertEquals(1, pieces.size)
        assertEquals(25_000, pieces[0].samples.size)
    }

    @Test
    fun `keeps a rest inside the search and the search inside a piece`() {
        val audio = AudioSamples(FloatArray(10), rate)
        // A zero rest is refused, as is a rest longer than its search window, and so is a 10 s
        // piece limit with the other values left as they are.
        assertFailsWith<IllegalArgumentException> { AudioSplitter.split(audio, restMs = 0) }
        assertFailsWith<IllegalArgumentException> { AudioSplitter.split(audio, searchWindowMs = 100, restMs = 200) }
        assertFailsWith<IllegalArgumentException> { AudioSplitter.split(audio, maxPieceMs = 10_000) }
    }
}
