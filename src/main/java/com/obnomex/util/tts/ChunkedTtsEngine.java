/*
 * Text-to-speech engine that breaks a text into sentence-sized chunks and queues each as its own
 * utterance, which lets playback report progress, skip ahead and change speed mid-text. speak
 * splits on newlines and full stops, cuts any piece over 3000 characters further, and keeps the
 * result as the current ChunkedUtterance. start queues chunks from startIndex under ids id-0, id-1
 * and so on, and the progress listener parses each index back to move startIndex and doneIndex.
 * Controls such as skipNext and setSpeed set restarting and stop the engine; onStop then re-queues
 * from startIndex.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChunkedTtsEngine extends TtsEngine implements TextToSpeech.OnInitListener {
    protected boolean speaking = false;
    /**
     * Shared by every utterance of this engine; setSpeed compares against it so an unchanged rate
     * does not interrupt playback.
     */
    protected float speechRate = 1.0f;
    protected TextToSpeech tts;
    /**
     * Set to this by init and posted as the evTtsInitDone payload on success.
     */
    protected ChunkedTtsEngine instance;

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
        tts = new TextToSpeech(context, this, "com.google.android.tts");
    }

    @Override
    public Utterance speak(String text, String id) {
        // A different id resets the old utterance, which posts a stopped event. The same id
        // returns the existing utterance with its position and chunks, even if the text differs.
        if (current != null && !current.id.equals(id)) {
            stopSpeaking();
        } else if (current != null && current.id.equals(id)) {
            return current;
        }


        List<String> texts;

        // Null text yields no chunks; start then just calls stop and reports success.
        if (text == null) {
            texts = new ArrayList<String>();
        } else {
            // Full stops and newlines are dropped, and split discards trailing empty strings but
            // keeps inner ones: "a..b" gives "a", "", "b".
            String[] chunks = text.split("\\n|\\.");
            texts = new ArrayList<String>();

            for (String chunk : chunks) {
                // Only pieces strictly over 3000 are cut; e.g. 3001 characters with no space give
                // 0-3000 and 3000-3001.
                if (chunk.length() > 3000) {
                    int textLength = chunk.length();
                    // Pieces over 3000 characters are split the same way as in LegacyTtsEngine:
                    // each part ends at the first space at or after 3000 characters from its
                    // start, or is cut at 3000 if that space is missing or too far for one request.
                    int chunksCount = (textLength / 3000) + (textLength % 3000 == 0 ? 0 : 1), start = 0, end = chunk.indexOf(" ", 3000);

                    if (end < 0 || end - start > TextToSpeech.getMaxSpeechInputLength()) {
                        end = Math.min(start + 3000, textLength);
                    }

                    for (int i = 1; i <= chunksCount; i++) {
                        texts.add(chunk.substring(start, end));

                        start = end;
                        end = (start + 3000 < textLength ? chunk.indexOf(" ", start + 3000) : -1);

                        if (end < 0 || end - start > TextToSpeech.getMaxSpeechInputLength()) {
                            end = Math.min(start + 3000, textLength);
                        }
                    }
                } else {
                    texts.add(chunk);
                }
            }
        }

        return current = new ChunkedUtterance(id, text, texts);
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

    // returns the last number in an utterance id, or -1 if there is none
    static int parseIndex(ChunkedTtsEngine engine, String id) {
        // The lookahead keeps a digit run only if no digit follows it, so "page12-3" yields 3.
        // Chunk ids end in -index, which makes the result the chunk index. A run beyond int range
        // throws NumberFormatException.
        Pattern p = Pattern.compile("(\\d+)(?!.*\\d)");
        Matcher m = p.matcher(id);

        String idx = null;

        while (m.find()) {
            idx = m.group(0);
        }

        if (idx != null) {
            return Integer.valueOf(idx);
        }

        return -1;
    }

    protected class ChunkedUtterance extends TtsEngine.Utterance {
        /**
         * Index of the chunk most recently started, or -1; start resumes here and getProgress
         * counts through it.
         */
        protected int startIndex = -1;
        /**
         * Index of the last finished chunk, or -1.
         */
        protected int doneIndex = -1;

        @Override
        public int getProgress() {
            // With no chunks, doneIndex -1 equals size - 1, so an empty utterance reports 100.
            if (doneIndex == chunks.size() - 1) {
                return 100;
            } else if (doneIndex == -1) {
                return 0;
            } else {
                // Progress is the share of characters in chunks up to and including startIndex.
                // Lengths 10, 30, 60 with doneIndex 0 and startIndex 1 give 40 / 100 = 40.
                int totalLength = 0;
                int doneLength = 0;

                for (int i = 0; i < chunks.size(); ++i) {
                    if (i <= startIndex) {
                        doneLength += chunks.get(i).length();
                    }

                    totalLength += chunks.get(i).length();
                }

                return (int) ((float) doneLength / totalLength * 100.0f);
            }
        }

        @Override
        public boolean isPlaying() {
            return ChunkedTtsEngine.this.speaking;
        }

        @Override
        public boolean pause() {
            if (!ChunkedTtsEngine.this.speaking) return false;
            this.restarting = true;
            ChunkedTtsEngine.this.tts.stop();
            return true;
        }

        @Override
        public boolean skipNext() {
            if (!ChunkedTtsEngine.this.speaking) return false;
            // With chunks 0-4 and startIndex 2, this moves to 3 and the restart re-queues chunks 3
            // and 4; on the last chunk it stops instead.
            if (this.startIndex + 1 < this.chunks.size()) {
                this.startIndex++;
                this.doneIndex++;
                this.restarting = true;
                ChunkedTtsEngine.this.tts.stop();
            } else {
                ChunkedTtsEngine.this.tts.stop();
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", this);
            }
            return true;

        }

        @Override
        public boolean setSpeed(float speed) {
            if (ChunkedTtsEngine.this.speechRate != speed) {
                // While speaking, the current chunk is stopped and re-queued so the new rate
                // applies at once; otherwise the rate waits for the next start.
                if (ChunkedTtsEngine.this.speaking) {
                    this.restarting = true;
                    ChunkedTtsEngine.this.tts.setSpeechRate(speed);
                    ChunkedTtsEngine.this.tts.stop();
                } else {
                    ChunkedTtsEngine.this.tts.setSpeechRate(speed);
                }
                ChunkedTtsEngine.this.speechRate = speed;
            }
            return true;
        }

        @Override
        public boolean reset() {
            // Rewinding both indices makes the next start begin at chunk 0, unlike stop, which
            // keeps the position.
            startIndex = -1;
            doneIndex = -1;

            ChunkedTtsEngine.this.tts.stop();
            speaking = false;

            EventBus.post("evTtsSynthetizerPlaybackStopped", this);
            return true;
        }


        @Override
        public boolean start() {
            // Listeners belong to this utterance, so the shared engine reports to whichever
            // utterance started last.
            ChunkedTtsEngine.this.tts.setOnUtteranceCompletedListener(completedListener);
            ChunkedTtsEngine.this.tts.setOnUtteranceProgressListener(progressListener);

            if (chunks.size() > 0) {
                // Chunks before startIndex are skipped; the chunk at startIndex plays again from
                // its beginning.
                for (int i = this.startIndex >= 0 ? this.startIndex : 0; i < chunks.size(); i++) {
                    ChunkedTtsEngine.this.tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, null, id + "-" + i);
                }
            } else {
                return stop();
            }
            speaking = true;

            EventBus.post("evTtsSynthetizerPlaybackStarted", this);

            return true;
        }

        @Override
        public boolean stop() {
            ChunkedTtsEngine.this.tts.stop();
            speaking = false;
            EventBus.post("evTtsSynthetizerPlaybackStopped", this);
            return true;
        }

        protected UtteranceProgressListener progressListener = new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
                speaking = true;

                int chunkIndex = parseIndex(ChunkedTtsEngine.this, utteranceId);

                if (chunkIndex != -1) {
                    startIndex = chunkIndex;
                }

                EventBus.post("evTtsSynthetizerPlaybackStarted", ChunkedUtterance.this);
            }

            @Override
            public void onError(String utteranceId) {
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", ChunkedUtterance.this);
            }

            @Override
            public void onDone(String utteranceId) {
                int chunkIndex = parseIndex(ChunkedTtsEngine.this, utteranceId);

                if (chunkIndex != -1) {
                    doneIndex = chunkIndex;
                }

                EventBus.post("evTtsSynthetizerPlaybackFinishedUtterance", ChunkedUtterance.this);

                // Only the final chunk's completion ends playback; earlier ones just post a
                // finished-utterance event.
                if (chunkIndex == chunks.size() - 1) {
                    speaking = false;
                    EventBus.post("evTtsSynthetizerPlaybackStopped", ChunkedUtterance.this);
                }
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // An interrupted stop requested through restarting re-queues from startIndex. The
                // flag is cleared first, so one stop causes one restart. Any other interrupted
                // stop ends playback.
                if (restarting && interrupted) {
                    EventBus.post("evTtsSynthetizerPlaybackFinishedUtterance", ChunkedUtterance.this);
                    restarting = false;
                    start();
                } else if (interrupted) {
                    speaking = false;
                    EventBus.post("evTtsSynthetizerPlaybackStopped", ChunkedUtterance.this);
                }
            }
        };

        protected TextToSpeech.OnUtteranceCompletedListener completedListener = new TextToSpeech.OnUtteranceCompletedListener() {

            @Override
            public void onUtteranceCompleted(String utteranceId) {
                speaking = false;
                EventBus.post("evTtsSynthetizerPlaybackStopped", ChunkedUtterance.this);
            }
        };

        /**
         * Set by pause, skipNext and setSpeed just before they stop the engine; read by onStop.
         */
        boolean restarting = false;

        protected ChunkedUtterance(String id, String text, List<String> chunks) {
            super(id, text, chunks);
        }
    }
}
