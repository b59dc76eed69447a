// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineTts.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKokoroModelConfig {
    String model;
    String voices;
    String tokens;
    String dataDir;
    String lang;

    /**
     * Here builder() returns the config itself; sherpa-onnx returns a separate Builder.
     */
    public static OfflineTtsKokoroModelConfig builder() { return new OfflineTtsKokoroModelConfig(); }
    public OfflineTtsKokoroModelConfig setModel(String model) { this.model = model; return this; }
    public OfflineTtsKokoroModelConfig setVoices(String voices) { this.voices = voices; return this; }
    public OfflineTtsKokoroModelConfig setTokens(String tokens) { this.tokens = tokens; return this; }
    public OfflineTtsKokoroModelConfig setDataDir(String dataDir) { this.dataDir = dataDir; return this; }
    public OfflineTtsKokoroModelConfig setLang(String lang) { this.lang = lang; return this; }
    public OfflineTtsKokoroModelConfig build() { return this; }
}
