/*
 * Stand-in for iFlytek's SpeechConstant (com.iflytek.cloud), which no registry serves: written from its
 * callers. The keys are the same strings that JudgeActivity, PsActivity and GradedActivity pass literally.
 */
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String VOLUME = "volume";
    public static final String ENGINE_TYPE = "engine_type";
}
