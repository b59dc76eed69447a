package app.speech

import com.altatix.speech.kokoro.KokoroVoice
import java.nio.file.Path

/** Builds the Kokoro engine. */
private val createEngine: (Path, KokoroVoice, Int) -> KokoroEngine = ::KokoroEngine
