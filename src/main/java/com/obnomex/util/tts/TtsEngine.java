/*
 * Text-to-speech front end. create builds a Speaker, whose constructor picks an engine from
 * engineType and hands it the context and language. Speaker.init then calls the engine's init,
 * which reports readiness later through evTtsInitDone. Each engine's speak returns an Utterance,
 * remembered as current, that the caller plays with start; stopSpeaking resets it and clears
 * current.
 */
package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;

public abstract class TtsEngine {

    /**
     * 2 selects the chunked engine, and any other value selects the legacy one; the value is read
     * only when a Speaker is built.
     */
    public static int engineType = 1;
    protected Context context;
    protected String language;
    protected Utterance current;

    protected TtsEngine() {}

    protected abstract void init();

    public abstract boolean shutdown();

    public abstract Utterance speak(String text, String id);

    public abstract boolean stopSpeaking();

    public static Speaker create(Context context, String language) {
        Speaker ttsWrapper = new Speaker(context, language);
        return ttsWrapper;
    }

    public Utterance getCurrent() {
        return current;
    }

    public static class Speaker {
        protected TtsEngine engine;

        protected Speaker(Context context, String language) {
            if (engineType == 1)
                engine = new LegacyTtsEngine();
            else if (engineType == 2)
                engine = new ChunkedTtsEngine();
            else
                engine = new LegacyTtsEngine();

            engine.context = context;
            engine.language = language;
        }


        public void init() {
            engine.init();
        }

    }

    /**
     * Inner class, so each utterance is tied to the engine that made it; chunks stays null when
     * the two-argument constructor is used.
     */
    public abstract class Utterance {
        protected String id;
        protected String text;
        protected List<String> chunks;

        public abstract boolean start();

        public abstract boolean skipNext();

        public abstract int getProgress();

        public abstract boolean isPlaying();

        public abstract boolean pause();

        public abstract boolean setSpeed(float speed);

        public abstract boolean stop();

        public abstract boolean reset();

        protected Utterance(String id, String text) {
            this.id = id;
            this.text = text;
        }

        protected Utterance(String id, String text, List<String> chunks) {
            this.id = id;
            this.text = text;
            this.chunks = chunks;
        }
    }
}
