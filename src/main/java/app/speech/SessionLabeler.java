/*
 * Declares turning AudioSamples into a String, plus a release call.
 */
package app.speech;

public interface SessionLabeler {
    String transcribe(AudioSamples samples);

    void release();
}
