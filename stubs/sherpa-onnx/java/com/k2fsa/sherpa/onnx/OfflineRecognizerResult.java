// Stand-in for sherpa-onnx's class of this name, which no registry here serves: see OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}
