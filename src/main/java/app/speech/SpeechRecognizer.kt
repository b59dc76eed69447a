package app.speech

import java.net.HttpURLConnection
import java.nio.file.Path

/** Turns a reading back into the text it is a reading of. */
interface SpeechRecognizer {

    /** The text that is said in the recording at [path]. */
    suspend fun transcribe(path: Path): String

    companion object {

        /** A recognizer for when none is available: every transcription fails with status 503. */
        val unavailable: SpeechRecognizer = object : SpeechRecognizer {
            // Every call throws, so no transcription is ever returned. Status 503 marks the
            // service as unavailable, not the request as wrong.
            override suspend fun transcribe(path: Path): String = throw SpeechException(
                HttpURLConnection.HTTP_UNAVAILABLE,
                "Nothing here can turn speech back into text, so a reading cannot be checked.",
            )
        }
    }
}
