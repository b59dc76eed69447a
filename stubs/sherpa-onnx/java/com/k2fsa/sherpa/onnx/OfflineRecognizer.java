// Stand-in for sherpa-onnx's OfflineRecognizer, whose Java API and native library no registry here
// serves. It loads no model and hears no speech: it reads back the tones that the stand-in OfflineTts
// makes, at whatever sample rate the stream was given, each tone's pitch a character and each pause
// a space.
package com.k2fsa.sherpa.onnx;

import java.nio.file.Files;
import java.nio.file.Path;

public class OfflineRecognizer {
    private static final float QUIET = 1e-3f;

    public OfflineRecognizer(OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.modelConfig;
        for (String file : new String[] {model.whisper.encoder, model.whisper.decoder, model.tokens}) {
            if (!Files.isRegularFile(Path.of(file))) throw new IllegalArgumentException("No model file " + file);
        }
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream stream) {
        float[] x = stream.samples;
        // Silence of 5 ms ends a tone; of a third of a pause, a word.
        int gap = Math.max(1, stream.sampleRate / 200);
        int pause = stream.sampleRate * OfflineTts.PAUSE_MS / 3000;
        StringBuilder text = new StringBuilder();
        int start = -1;
        int last = -1;
        int quiet = 0;
        for (int k = 0; k <= x.length; k++) {
            if (k < x.length && Math.abs(x[k]) >= QUIET) {
                if (start < 0 && quiet >= pause && text.length() > 0) text.append(' ');
                if (start < 0) start = k;
                last = k;
                quiet = 0;
            } else if ((++quiet >= gap || k == x.length) && start >= 0) {
                int crossings = 0;
                for (int i = start + 1; i <= last; i++) if ((x[i - 1] < 0) != (x[i] < 0)) crossings++;
                double hz = crossings * (double) stream.sampleRate / (2.0 * (last + 1 - start));
                long index = Math.round((hz - OfflineTts.BASE_HZ) / OfflineTts.STEP_HZ);
                if (index >= 0 && index < OfflineTts.ALPHABET.length()) text.append(OfflineTts.ALPHABET.charAt((int) index));
                start = -1;
            }
        }
        stream.text = text.toString();
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) { return new OfflineRecognizerResult(stream.text); }

    public void release() {
        // Nothing native to free.
    }
}
