package app.speech

/**
 * A text could not be read. This states the problem, carries the status code to answer with, and keeps whatever it was
 * raised from.
 */
class SpeechException(val statusCode: Int, override val message: String, cause: Throwable? = null) : RuntimeException(message, cause)
