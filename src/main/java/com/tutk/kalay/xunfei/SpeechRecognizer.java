/*
 * Wraps one platform recognizer, created on the first resume and reused until destroy. The inner
 * Bridge forwards its events to a single SpeechListener. Each final result goes through dispatch,
 * which passes the raw text on and then at most one direction callback. Every forward checks for a
 * missing listener, so events before setListener are dropped.
 */
package com.tutk.kalay.xunfei;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice commands over Android's speech recognizer: resume() listens, pause() stops. A result naming
 * a direction (left/right/up/down, or 左/右/上/下) is reported to the listener as that direction.
 */
public class SpeechRecognizer {

    public interface SpeechListener {
        void onLeft();

        void onRight();

        void onResult(String text);

        /** false when listening begins, true when it has ended. */
        void onSpeechState(boolean isFinished);

        void onUp();

        void onError();

        void onDown();

        void onVolumeChanged(int volume, byte[] bytes);
    }

    private final Context context;
    private android.speech.SpeechRecognizer recognizer;
    private SpeechListener listener;

    public SpeechRecognizer(Context context) {
        this.context = context;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /** Starts listening. */
    public void resume() {
        if (recognizer == null) {
            // Only the first resume after construction or destroy builds a recognizer; later calls
            // restart listening on the same one.
            recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(new Bridge());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    /** Stops listening. */
    public void pause() {
        // cancel keeps the recognizer, so a later resume reuses it; destroy is what releases it.
        if (recognizer != null) recognizer.cancel();
    }

    public void destroy() {
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
    }

    void dispatch(String text) {
        if (listener == null) return;
        listener.onResult(text);
        // Lowercasing with Locale.ROOT lets "LEFT" or "Left" match, and it leaves the Chinese
        // characters unchanged.
        String t = text.toLowerCase(Locale.ROOT);
        // The checks run in order, so text naming two directions, such as "left then right",
        // reports only onLeft. Text naming none gets only onResult.
        if (t.contains("left") || t.contains("左")) listener.onLeft();
        else if (t.contains("right") || t.contains("右")) listener.onRight();
        else if (t.contains("up") || t.contains("上")) listener.onUp();
        else if (t.contains("down") || t.contains("下")) listener.onDown();
    }

    private class Bridge implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            if (listener != null) listener.onSpeechState(false);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // rms runs about -2..10 dB
            if (listener != null) listener.onVolumeChanged((int) ((rmsdB + 2) * 100 / 12), null);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            if (listener == null) return;
            // The listener sees listening end before the error callback.
            listener.onSpeechState(true);
            listener.onError();
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first candidate is dispatched. An empty or missing list dispatches nothing
            // but still ends the listening state.
            if (texts != null && !texts.isEmpty()) dispatch(texts.get(0));
            if (listener != null) listener.onSpeechState(true);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
