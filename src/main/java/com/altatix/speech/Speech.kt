package com.altatix.speech

import java.nio.file.Path

/** A synthesized utterance stored on disk, with its length in milliseconds. */
public data class Speech(val file: Path, val durationMs: Long)
