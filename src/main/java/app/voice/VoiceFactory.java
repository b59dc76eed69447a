/*
 * Declares building a VoiceConfig from provider name, variant and delta, then releasing.
 */
package app.voice;

public interface VoiceFactory {

    VoiceConfig createVoice(String providerName, int variant, float speakerDelta);

    void release();
}
