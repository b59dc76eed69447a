// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    OfflineModelConfig modelConfig;
    String decodingMethod;

    public static OfflineRecognizerConfig builder() { return new OfflineRecognizerConfig(); }
    public OfflineRecognizerConfig setOfflineModelConfig(OfflineModelConfig modelConfig) { this.modelConfig = modelConfig; return this; }
    public OfflineRecognizerConfig setDecodingMethod(String decodingMethod) { this.decodingMethod = decodingMethod; return this; }
    public OfflineRecognizerConfig build() { return this; }
}
