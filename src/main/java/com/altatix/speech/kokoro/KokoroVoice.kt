package com.altatix.speech.kokoro

/** A Kokoro speaker; [speaker] is its speaker index. */
public data class KokoroVoice(
    val name: String,
    val speaker: Int,
    val label: String,
    val about: String,
    val lang: String,
)
