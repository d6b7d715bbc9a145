/*
 * Plays short alert tones through one shared ToneGenerator that is created lazily at volume 90. It
 * tries the music stream first and the system stream if that fails. Every method is synchronized
 * on the object, so sensor callbacks and UI calls cannot interleave creation, playback and
 * release. A release clears the generator, and the next play creates it again through init.
 */
package com.example.engine

import android.media.AudioManager
import android.media.ToneGenerator

object GeigerTonePlayer {
    private var toneGenerator: ToneGenerator? = null
    private var isInitialized = false

    @Synchronized
    fun init() {
        // Calling this repeatedly is a no-op once a generator exists.
        if (isInitialized && toneGenerator != null) return
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
            isInitialized = true
        } catch (e: Exception) {
            // Fallback to STREAM_SYSTEM
            try {
                toneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, 90)
                isInitialized = true
            } catch (e2: Exception) {
                // If both streams fail, the generator stays null and play calls do nothing until a
                // later init succeeds.
                toneGenerator = null
                isInitialized = false
            }
        }
    }

    @Synchronized
    fun playClick() {
        try {
            if (!isInitialized || toneGenerator == null) {
                init()
            }
            // Short sharp Geiger-style tick
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 25)
        } catch (e: Exception) {
            // Re-init on failure and retry once
            try {
                // On failure the generator is rebuilt and the tick is tried exactly once more; a
                // second failure is swallowed.
                release()
                init()
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 25)
            } catch (ignore: Exception) {}
        }
    }

    @Synchronized
    fun playAlertChirp() {
        try {
            if (!isInitialized || toneGenerator == null) {
                init()
            }
            // Higher pitch chirp for anomalies
            toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 60)
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun release() {
        try {
            toneGenerator?.release()
            toneGenerator = null
            // This flag must be cleared together with the generator so the next play call runs
            // init again.
            isInitialized = false
        } catch (ignore: Exception) {}
    }
}
