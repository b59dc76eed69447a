/*
 * Wraps a sherpa-onnx offline recognizer set up for the Whisper tiny English model in the given
 * directory, with greedy decoding. The model files are loaded once at construction; each
 * transcribe call runs one audio piece through a fresh stream and returns its text, until release
 * frees the recognizer.
 */
package app.speech

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

import java.net.HttpURLConnection
import java.nio.file.Path

class WhisperRecognizer(path: Path, numThreads: Int) : SessionLabeler {

    // Loading the native sherpa-onnx library fails on machines it does not support.
    private val recognizer = try {
        OfflineRecognizer(
            OfflineRecognizerConfig
                .builder()
                .setOfflineModelConfig(
                    OfflineModelConfig
                        .builder()
                        .setWhisper(
                            OfflineWhisperModelConfig
                                .builder()
                                .setEncoder(path.resolve("tiny.en-encoder.int8.onnx").toString())
                                .setDecoder(path.resolve("tiny.en-decoder.int8.onnx").toString())
                                .setLanguage("en")
                                .setTask("transcribe")
                                .build(),
                        ).setTokens(path.resolve("tiny.en-tokens.txt").toString())
                        .setNumThreads(numThreads)
                        .setDebug(false)
                        .build(),
                ).setDecodingMethod("greedy_search")
                .build(),
        )
    } catch (e: UnsatisfiedLinkError) {
        // Reported as HTTP 501 with the transcriber's own message, so an unsupported machine gives
        // one error either way.
        throw SpeechException(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "Speech cannot be turned back into text on this machine.", e)
    }

    override fun transcribe(audio: AudioSamples): String {
        // A new stream per call keeps audio from one piece out of the next.
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(audio.samples, audio.sampleRate)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text
        } finally {
            // Released even when decoding throws.
            stream.release()
        }
    }

    /**
     * The transcriber calls this from close, then drops its reference.
     */
    override fun release() {
        recognizer.release()
    }
}
