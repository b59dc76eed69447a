package app.speech;

public interface SessionLabeler {
    String labelSession(AudioSamples samples);

    void reset();
}
