/*
 * Text-to-speech engine that speaks a whole text as one utterance, splitting it into requests of
 * about 3000 characters when it is long. init creates the platform TextToSpeech with this object
 * as init listener; onInit sets the language and posts evTtsInitDone with this engine or null.
 * speak replaces any current utterance without starting it. start queues the text, and the
 * listeners post started and stopped events, reporting the end only when the last non-empty chunk
 * is done.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LegacyTtsEngine extends TtsEngine implements TextToSpeech.OnInitListener  {
    protected boolean speaking = false;
    protected TextToSpeech tts;
    /**
     * Set to this by init and posted as the evTtsInitDone payload on success.
     */
    protected LegacyTtsEngine instance;

    @Override
    public boolean shutdown() {
        tts.stop();
        tts.shutdown();
        return true;
    }

    @Override
    public void onInit(int status) {
        boolean success = false;

        if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(new Locale(language));

            // Missing voice data opens the install screen and reports null; an unsupported
            // language also reports null; any other result counts as success.
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                context.startActivity(installIntent);
            } else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
                success = true;
            }
        }

        EventBus.post("evTtsInitDone", success ? instance : null);
    }

    @Override
    protected void init() {
        instance = this;
        // The three-argument constructor asks for the engine by package name; onInit arrives
        // later, and only then is the language set.
        tts = new TextToSpeech(context, this, "com.google.android.tts");
    }

    @Override
    public Utterance speak(String text, String id) {
        // Any existing utterance is reset, even one with the same id, which posts a stopped event
        // for it.
        if (current != null) {
            stopSpeaking();
        }

        // The utterance is only created; the caller must call start to hear it.
        return current = new LegacyUtterance(id, text);
    }

    @Override
    public boolean stopSpeaking() {
        if (current == null) {
            return false;
        }

        current.reset();
        current = null;
        return true;
    }

    protected class LegacyUtterance extends TtsEngine.Utterance{

        @Override
        public int getProgress() {
            // Progress is not tracked. pause, skipNext, setSpeed and stop do nothing and return
            // false, so reset is the way to halt playback.
            return 0;
        }

        @Override
        public boolean isPlaying() {
            return LegacyTtsEngine.this.speaking;
        }

        @Override
        public boolean pause() {
            return false;
        }

        @Override
        public boolean skipNext() {
            return false;
        }

        @Override
        public boolean setSpeed(float speed) {
            return false;
        }

        @Override
        public boolean reset() {
            tts.stop();
            speaking = false;
            EventBus.post("evTtsSynthetizerPlaybackStopped", this);
            return true;
        }

        /**
         * Id of the last non-empty chunk queued, compared in onDone to tell when the whole text
         * has finished.
         */
        private String lastChunkId;

        @Override
        public boolean start() {
            LegacyTtsEngine.this.tts.setOnUtteranceCompletedListener(completedListener);
            LegacyTtsEngine.this.tts.setOnUtteranceProgressListener(progressListener);

            // Texts of 3000 characters or more are queued in pieces with QUEUE_ADD after anything
            // already queued; shorter ones use QUEUE_FLUSH, which drops queued speech. text must
            // be non-null.
            if (text.length() >= 3000) {
                int textLength = text.length();

                // split long texts into chunks of at least 3000 characters, ending at a space where possible
                List<String> texts = new ArrayList<String>();
                // Each chunk runs to the first space at or after 3000 characters past its start,
                // or is cut at exactly 3000 if that space is missing or too far for one request,
                // so chunks are at least 3000 long except the last; e.g. 7000 characters with
                // spaces at 3005 and 6010 give 0-3005, 3005-6010, 6010-7000.
                int chunks = (textLength / 3000) + (textLength % 3000 == 0 ? 0 : 1), start = 0, end = text.indexOf(" ", 3000);

                if (end < 0 || end - start > TextToSpeech.getMaxSpeechInputLength()) {
                    end = Math.min(start + 3000, textLength);
                }

                for (int i = 1; i <= chunks; i++) {
                    texts.add(text.substring(start, end));

                    start = end;
                    end = (start + 3000 < textLength ? text.indexOf(" ", start + 3000) : -1);

                    // With no usable later space, the chunk is cut at 3000 characters or at the end
                    // of the text; once the end is reached the rest of the loop adds empty chunks.
                    if (end < 0 || end - start > TextToSpeech.getMaxSpeechInputLength()) {
                        end = Math.min(start + 3000, textLength);
                    }
                }

                for (int i = 0; i < texts.size(); i++) {
                    LegacyTtsEngine.this.tts.speak(texts.get(i), TextToSpeech.QUEUE_ADD, null, id + "-" + i);
                    // Empty trailing pieces are still queued but never become lastChunkId, so
                    // onDone matches the final piece that has text.
                    if (texts.get(i).length() > 0) {
                        lastChunkId = id + "-" + i;
                    }
                }
            } else {
                lastChunkId = id;
                LegacyTtsEngine.this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
            }
            speaking = true;

            EventBus.post("evTtsSynthetizerPlaybackStarted", this);

            return true;
        }

        @Override
        public boolean stop() {
            return false;
        }

        protected UtteranceProgressListener progressListener = new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
                // Fires for every chunk, so a long text posts one started event per piece in
                // addition to the one from start.
                EventBus.post("evTtsSynthetizerPlaybackStarted", LegacyUtterance.this);
            }

            @Override
            public void onError(String utteranceId) {
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
            }

            @Override
            public void onDone(String utteranceId) {
                // Completions of earlier chunks are ignored, so a chunked text ends with one
                // stopped event.
                if (!utteranceId.equals(lastChunkId)) {
                    return;
                }
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
            }
        };

        protected TextToSpeech.OnUtteranceCompletedListener completedListener = new TextToSpeech.OnUtteranceCompletedListener() {

            @Override
            public void onUtteranceCompleted(String utteranceId) {
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
            }
        };

        protected LegacyUtterance(String id, String text) {
            super(id, text);
        }
    }
}
