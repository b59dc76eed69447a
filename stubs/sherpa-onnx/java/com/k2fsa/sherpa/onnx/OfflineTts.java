// Stand-in for sherpa-onnx's OfflineTts, whose Java API and native library no registry here serves.
// It loads no model and speaks no words: each character becomes a short tone whose pitch names it,
// with a pause between words, so that the stand-in OfflineRecognizer reads the text back.
package com.k2fsa.sherpa.onnx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class OfflineTts {
    /** The characters that have a tone; the one at index i sounds at BASE_HZ + i * STEP_HZ. */
    static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    static final double BASE_HZ = 300;
    static final double STEP_HZ = 60;
    static final int TONE_MS = 60;
    static final int GAP_MS = 20;
    /** Longer than the 200 ms rest that AudioSplitter looks for. */
    static final int PAUSE_MS = 300;
    static final int SAMPLE_RATE = 24_000;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsKokoroModelConfig kokoro = config.model.kokoro;
        for (String file : new String[] {kokoro.model, kokoro.voices, kokoro.tokens}) {
            if (!Files.isRegularFile(Path.of(file))) throw new IllegalArgumentException("No model file " + file);
        }
        if (!Files.isDirectory(Path.of(kokoro.dataDir))) throw new IllegalArgumentException("No folder " + kokoro.dataDir);
    }

    /** Speaks text word by word, handing each word to callback; stops once it answers 0. */
    public GeneratedAudio generateWithCallback(String text, int sid, float speed, Function<float[], Integer> callback) {
        int tone = length(TONE_MS, speed);
        int gap = length(GAP_MS, speed);
        int pause = length(PAUSE_MS, speed);
        List<float[]> words = new ArrayList<>();
        for (String word : Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD).trim().split("\\s+")) {
            float[] samples = new float[word.length() * (tone + gap) + pause];
            int at = 0;
            for (char c : word.toCharArray()) {
                int index = ALPHABET.indexOf(c);
                if (index < 0) continue;
                for (int k = 0; k < tone; k++) {
                    samples[at + k] = (float) (0.5 * Math.sin(2 * Math.PI * (BASE_HZ + index * STEP_HZ) * k / SAMPLE_RATE));
                }
                at += tone + gap;
            }
            samples = Arrays.copyOf(samples, at + pause);
            words.add(samples);
            if (callback.apply(samples) == 0) break;
        }
        float[] all = new float[words.stream().mapToInt(word -> word.length).sum()];
        int at = 0;
        for (float[] word : words) {
            System.arraycopy(word, 0, all, at, word.length);
            at += word.length;
        }
        return new GeneratedAudio(all, SAMPLE_RATE);
    }

    public void release() {
        // Nothing native to free.
    }

    private static int length(int ms, float speed) {
        return Math.round(SAMPLE_RATE * ms / 1000f / speed);
    }
}
