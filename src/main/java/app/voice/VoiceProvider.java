/*
 * Declares a named provider that lists voices and installs one into a directory.
 */
package app.voice;

import com.altatix.speech.Voice;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface VoiceProvider {

    String getName();

    /**
     * Implementations without revisions inherit the empty string.
     */
    default String getRevision() {
        return "";
    }

    List<Voice> listVoices();

    /**
     * Shaped as a Kotlin suspend function; Java callers pass the Continuation themselves.
     */
    Object installVoice(String name, String revision, Path targetDir, Continuation<? super Unit> continuation);

}
