/*
 * Declares turning a VoiceConfig into a String, plus a release method.
 */
package app.voice;

public interface VoiceFormatter {

    String format(VoiceConfig config);

    void release();

}
