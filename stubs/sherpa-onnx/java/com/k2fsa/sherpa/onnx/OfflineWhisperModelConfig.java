// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    String encoder;
    String decoder;
    String language;
    String task;

    /**
     * Here builder() returns the config itself; sherpa-onnx returns a separate Builder.
     */
    public static OfflineWhisperModelConfig builder() { return new OfflineWhisperModelConfig(); }
    public OfflineWhisperModelConfig setEncoder(String encoder) { this.encoder = encoder; return this; }
    public OfflineWhisperModelConfig setDecoder(String decoder) { this.decoder = decoder; return this; }
    public OfflineWhisperModelConfig setLanguage(String language) { this.language = language; return this; }
    public OfflineWhisperModelConfig setTask(String task) { this.task = task; return this; }
    public OfflineWhisperModelConfig build() { return this; }
}
