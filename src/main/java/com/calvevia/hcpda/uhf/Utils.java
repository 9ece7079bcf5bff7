/*
 * Plays the short per-read beep of the inventory pages and stops it when a scan ends.
 */
package com.calvevia.hcpda.uhf;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 盘点提示音。
 */
public final class Utils {

    private static final int BEEP_MS = 60;
    private static ToneGenerator tone;

    private Utils() {
    }

    /** 每读到一张标签响一声；上一声未完时重新开始。 */
    public static synchronized void play() {
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
    }

    public static synchronized void stop() {
        if (tone != null) {
            tone.stopTone();
        }
    }
}
