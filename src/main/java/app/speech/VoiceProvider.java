package app.speech;

import com.altatix.speech.Voice;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface VoiceProvider {
    String getName();
    /**
     * Overriding is optional; the default never yields null.
     */
    default String getRevision() { return ""; }

    List<Voice> getVoices();

    // Kotlin suspend function as seen from Java: the result comes through the continuation.
    Object installVoice(
            String voiceId,
            String inputText,
            Path output,
            Continuation<? super Unit> cont
    );
}
