/*
 * Declares producing AudioSamples from text, a speaker id and speed, plus shutdown.
 */
package app.speech;

public interface SpeechEngine {
    AudioSamples synthesize(String text, int speakerId, float speed);
    void shutdown();
}
