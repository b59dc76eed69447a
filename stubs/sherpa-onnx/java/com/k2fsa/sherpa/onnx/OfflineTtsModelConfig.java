// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineTts.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsKokoroModelConfig kokoro;
    int numThreads;
    boolean debug;

    public static OfflineTtsModelConfig builder() { return new OfflineTtsModelConfig(); }
    public OfflineTtsModelConfig setKokoro(OfflineTtsKokoroModelConfig kokoro) { this.kokoro = kokoro; return this; }
    public OfflineTtsModelConfig setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }
    public OfflineTtsModelConfig setDebug(boolean debug) { this.debug = debug; return this; }
    public OfflineTtsModelConfig build() { return this; }
}
