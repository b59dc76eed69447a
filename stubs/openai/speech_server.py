#!/usr/bin/env python3
"""Stand-in for OpenAI's speech endpoint, POST /v1/audio/speech, which these machines can't reach.

It speaks no words: it answers with a 24 kHz, 16-bit mono WAV in which each character of the input
is a short tone whose pitch names it, with a pause between words, as the sherpa-onnx stand-in does,
so that its recognizer reads the text back.

Run: python3 stubs/openai/speech_server.py PORT KEY   (listens on 127.0.0.1)
"""
import json
import math
import struct
import sys
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
RATE = 24000
VOICES = {"alloy", "ash", "ballad", "coral", "echo", "fable", "nova", "onyx", "sage", "shimmer", "verse"}


def speak(text):
    """The tones of text: 60 ms a character at 300 Hz + 60 Hz per place in ALPHABET, 300 ms between words."""
    samples = []
    for word in unicodedata.normalize("NFKD", text.lower()).split():
        for index in (ALPHABET.find(c) for c in word):
            if index >= 0:
                hz = 300 + 60 * index
                samples += [int(0.5 * 32767 * math.sin(2 * math.pi * hz * k / RATE)) for k in range(RATE * 60 // 1000)]
                samples += [0] * (RATE * 20 // 1000)
        samples += [0] * (RATE * 300 // 1000)
    pcm = struct.pack("<%dh" % len(samples), *samples)
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + fmt + b"data" + struct.pack("<I", len(pcm)) + pcm


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/v1/audio/speech":
            return self.fail(404, "Unknown URL: POST %s" % self.path)
        if self.headers.get("Authorization") != "Bearer " + KEY:
            return self.fail(401, "Incorrect API key provided.")
        try:
            request = json.loads(body)
        except ValueError:
            return self.fail(400, "The body is not JSON.")
        if request.get("voice") not in VOICES:
            return self.fail(400, "Unknown voice: %s" % request.get("voice"))
        if not str(request.get("input") or "").strip():
            return self.fail(400, "The input is empty.")
        self.answer(200, "audio/wav", speak(str(request["input"])))

    def fail(self, status, message):
        self.answer(status, "application/json", json.dumps({"error": {"message": message}}).encode())

    def answer(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    KEY = sys.argv[2]
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
