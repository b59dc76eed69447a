package com.altatix.speech

/**
 * A voice on one engine.
 *
 * @property id the voice's stable name
 * @property engine the tag of the engine that speaks with it
 * @property label a person-facing name
 * @property about a person-facing description
 * @property offline whether the voice works with no network access
 * @property ready whether the voice can speak right now
 * @property needs a human reason when [ready] is false
 * @property downloadBytes size to download, when known
 */
public data class Voice(
    val id: String,
    val engine: String,
    val label: String,
    val about: String,
    val offline: Boolean,
    val ready: Boolean,
    val needs: String? = null,
    val downloadBytes: Long? = null,
)
