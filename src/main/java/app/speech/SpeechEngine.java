package app.speech;

public interface SpeechEngine {
    /**
     * This interface sets no range for speakerId or speed.
     */
    AudioSamples openSession(String voiceModelPath, int speakerId, float speed);
    void shutdown();
}
