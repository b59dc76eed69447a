// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineWhisperModelConfig whisper;
    String tokens;
    int numThreads;
    boolean debug;

    /**
     * Here builder() returns the config itself; sherpa-onnx returns a separate Builder.
     */
    public static OfflineModelConfig builder() { return new OfflineModelConfig(); }
    public OfflineModelConfig setWhisper(OfflineWhisperModelConfig whisper) { this.whisper = whisper; return this; }
    public OfflineModelConfig setTokens(String tokens) { this.tokens = tokens; return this; }
    public OfflineModelConfig setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }
    public OfflineModelConfig setDebug(boolean debug) { this.debug = debug; return this; }
    public OfflineModelConfig build() { return this; }
}
