package app.speech

/**
 * Cuts speech into pieces by listening for the quiet between words instead of counting
 * seconds. Speech pauses at a beat between sentences; this finds it.
 */
object AudioSplitter {
    /**
     * Splits [samples] into pieces no longer than [maxPieceMs], preferring to break at the
     * quietest point inside the [searchWindowMs] preceding the limit.
     */
    fun split(
        samples: AudioSamples,
        maxPieceMs: Long = 25_000,
        searchWindowMs: Long = 10_000,
        restMs: Long = 200,
    ): List<AudioSamples> {
        // These bounds keep the search window inside a piece, so every cut lands after begin and
        // the loop always advances.
        require(
            restMs >= 1 &&
                searchWindowMs >= restMs &&
                maxPieceMs > searchWindowMs,
        ) { "A rest fits in the search, and the search in a piece." }
        val data = samples.samples
        val maxPieceSamples = toSamples(maxPieceMs, samples.sampleRate)
        val windowSamples = toSamples(searchWindowMs, samples.sampleRate)
        val restSamples = toSamples(restMs, samples.sampleRate)

        val pieces = mutableListOf<AudioSamples>()
        var begin = 0
        // Only the last piece may be shorter than maxPieceSamples. Input no longer than that comes
        // back as a single piece.
        while (data.size - begin > maxPieceSamples) {
            // At 16000 Hz with the defaults, the search runs from begin+240000 to begin+400000,
            // and the cut lands between begin+241600 and begin+398400.
            val end = findQuietPoint(data, begin + maxPieceSamples - windowSamples, begin + maxPieceSamples, restSamples)
            pieces.add(AudioSamples(data.copyOfRange(begin, end), samples.sampleRate))
            begin = end
        }
        pieces.add(AudioSamples(data.copyOfRange(begin, data.size), samples.sampleRate))
        return pieces
    }

    private fun findQuietPoint(
        samples: FloatArray,
        from: Int,
        until: Int,
        windowSize: Int,
    ): Int {
        // With a rest of 3200 samples the step is 800, so neighbouring windows overlap by three
        // quarters.
        val step = (windowSize / 4).coerceAtLeast(1)
        var bestStart = from
        var bestEnergy = Double.MAX_VALUE
        var position = from
        while (position + windowSize <= until) {
            var energy = 0.0
            for (i in position until position + windowSize) energy += samples[i] * samples[i]
            // Strict less-than keeps the earliest of equally quiet windows, so all-silent audio is
            // cut in its first window.
            if (energy < bestEnergy) {
                bestEnergy = energy
                bestStart = position
            }
            position += step
        }
        // Cut in the middle of the quietest window.
        return bestStart + windowSize / 2
    }

    /**
     * For example, 200 ms at 16000 Hz gives 3200 samples. The floor of 1 stops a tiny duration
     * from rounding to zero.
     */
    private fun toSamples(
        ms: Long,
        sampleRate: Int,
    ): Int = ((ms * sampleRate) / 1000).toInt().coerceAtLeast(1)
}
