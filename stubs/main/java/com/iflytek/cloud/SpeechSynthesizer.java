/*
 * Stand-in for iFlytek's SpeechSynthesizer (com.iflytek.cloud), which no registry serves: written from its
 * callers (BaseApplication, JudgeActivity, PsActivity, GradedActivity). Hands the text to Android's
 * TextToSpeech. The voice name picks the language (xiaoyan Chinese, catherine English), speed 0..100 maps
 * to the speech rate (50 is normal), volume is a percentage capped at full volume; the engine type has no
 * meaning for Android's engine. A new text interrupts the one being spoken. The SynthesizerListener hears,
 * on the main thread, when speaking begins, its progress, and onCompleted: with null when the text was
 * spoken, as the library does, else with a SpeechError.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechSynthesizer {

    private final TextToSpeech tts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, SynthesizerListener> listeners = Collections.synchronizedMap(new HashMap<String, SynthesizerListener>());
    private final Map<String, String> texts = Collections.synchronizedMap(new HashMap<String, String>());
    private boolean ready;
    private String pendingText;
    private SynthesizerListener pendingListener;
    private int utteranceCount;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                if (initListener != null) {
                    initListener.onInit(ready ? ErrorCode.SUCCESS : status);
                }
                if (ready && pendingText != null) {
                    String text = pendingText;
                    pendingText = null;
                    startSpeaking(text, pendingListener);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        SynthesizerListener listener = listeners.get(utteranceId);
                        if (listener != null) {
                            listener.onSpeakBegin();
                        }
                    }
                });
            }

            @Override
            public void onRangeStart(final String utteranceId, final int start, final int end, int frame) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        SynthesizerListener listener = listeners.get(utteranceId);
                        String text = texts.get(utteranceId);
                        if (listener != null && text != null && text.length() > 0) {
                            listener.onSpeakProgress(end * 100 / text.length(), start, end);
                        }
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                finish(utteranceId, null);
            }

            @Override
            public void onError(String utteranceId) {
                finish(utteranceId, new SpeechError(TextToSpeech.ERROR, "speech synthesis failed"));
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                finish(utteranceId, new SpeechError(errorCode, "speech synthesis failed"));
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listeners.remove(utteranceId);
                        texts.remove(utteranceId);
                    }
                });
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    /**
     * Every key is stored and true returned, but only voice_name, speed and volume are ever read;
     * engine_type, which in the library picks the cloud or the local engine, is ignored here.
     */
    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public void startSpeaking(String text, SynthesizerListener listener) {
        String voice = params.get(SpeechConstant.VOICE_NAME);
        // Only catherine and xiaoyan choose a language; any other voice name speaks in the
        // device's default locale, whereas the library speaks each of its named voices.
        tts.setLanguage("catherine".equals(voice) ? Locale.US
                : "xiaoyan".equals(voice) ? Locale.CHINA : Locale.getDefault());
        tts.setSpeechRate(number(SpeechConstant.SPEED, 50) / 50f);
        Bundle speakParams = new Bundle();
        speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(1f, number(SpeechConstant.VOLUME, 100) / 100f));
        String utteranceId = "utterance" + (++utteranceCount);
        listeners.put(utteranceId, listener);
        texts.put(utteranceId, text);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams, utteranceId) != TextToSpeech.SUCCESS) {
            if (!ready) {
                // The engine is still binding: the text is spoken once it is ready.
                listeners.remove(utteranceId);
                texts.remove(utteranceId);
                pendingText = text;
                pendingListener = listener;
            } else {
                finish(utteranceId, new SpeechError(TextToSpeech.ERROR, "speech synthesis failed"));
            }
        }
    }

    public void stopSpeaking() {
        pendingText = null;
        tts.stop();
    }

    public void destroy() {
        pendingText = null;
        tts.shutdown();
    }

    private float number(String key, int fallback) {
        try {
            return Float.parseFloat(params.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return fallback;
        }
    }

    private void finish(final String utteranceId, final SpeechError error) {
        onMain(new Runnable() {
            @Override
            public void run() {
                SynthesizerListener listener = listeners.remove(utteranceId);
                texts.remove(utteranceId);
                if (listener != null) {
                    listener.onCompleted(error);
                }
            }
        });
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
