package app.speech

/** A block of audio samples together with their sample rate. */
class AudioSamples(val samples: FloatArray, val sampleRate: Int)
