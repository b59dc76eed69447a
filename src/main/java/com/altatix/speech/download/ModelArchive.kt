package com.altatix.speech.download

/**
 * One model archive an engine needs: where it comes from and how to check it.
 */
public data class ModelArchive(
    val name: String,
    val release: String,
    val label: String,
    val bytes: Long,
    val sha256: String,
    val holds: List<String>,
)
