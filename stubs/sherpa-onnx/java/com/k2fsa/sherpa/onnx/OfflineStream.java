// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public void release() {
        // Nothing native to free.
    }
}
