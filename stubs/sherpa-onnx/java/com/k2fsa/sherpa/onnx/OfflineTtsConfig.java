// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineTts.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model;

    public static OfflineTtsConfig builder() { return new OfflineTtsConfig(); }
    public OfflineTtsConfig setModel(OfflineTtsModelConfig model) { this.model = model; return this; }
    public OfflineTtsConfig build() { return this; }
}
