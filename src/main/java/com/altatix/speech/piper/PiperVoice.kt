package com.altatix.speech.piper

/** A Piper voice; [archive] names its model archive, of [sizeBytes] bytes with checksum [sha256]. */
public data class PiperVoice(
    val name: String,
    val label: String,
    val about: String,
    val archive: String,
    val sizeBytes: Long,
    val sha256: String,
)
