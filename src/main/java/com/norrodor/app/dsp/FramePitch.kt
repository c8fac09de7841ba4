/*
 * Estimates a frame's pitch in hertz, or null. It first runs a general detector on the newest
 * samples, then tries a low-range detector over the full frame when that fails. The low-range pass
 * is used only for long frames and low strings.
 */
package com.norrodor.app.dsp

import kotlin.math.abs

/**
 * Per-frame pitch: the main detector on the freshest [SHORT_WINDOW] samples, and —
 * only when it finds nothing, the frame is longer than [SHORT_WINDOW], and a string
 * lies below [LOW_STRING_HZ] — a low-range detector over the whole frame, whose
 * result is trusted only within 150 cents of a string.
 */
class FramePitch(sampleRate: Int) {

    private val main = PitchDetector(sampleRate)
    /**
     * A second detector capped at LOW_MAX_HZ, so it searches only low pitches.
     */
    private val low = PitchDetector(sampleRate, maxFrequency = LOW_MAX_HZ)

    /** @param window frame samples (any length); @param strings string MIDI notes. */
    fun detect(window: FloatArray, strings: List<Int>): Double? {
        if (window.size > SHORT_WINDOW) {
            // use the freshest SHORT_WINDOW samples of a longer analysis window
            val short = window.copyOfRange(window.size - SHORT_WINDOW, window.size)
            val r = main.detect(short)
            if (r != null) return r.frequency
        } else {
            val r = main.detect(window)
            if (r != null) return r.frequency
            // Frames of SHORT_WINDOW samples or fewer never reach the low-range path.
            return null // no long window for the low-range detector
        }
        // The long-window pass runs only if some string is below 70 Hz. For example, E1 (MIDI 28,
        // about 41.2 Hz) qualifies, while E2 (MIDI 40, about 82.4 Hz) does not.
        if (strings.none { NoteMapper.frequencyOf(it) < LOW_STRING_HZ }) return null
        val f = low.detect(window)?.frequency ?: return null
        // only trust it near a tuned string (never invent pitches)
        val dist = strings.minOf { abs(NoteMapper.centsFrom(f, it)) }
        // The distance is the absolute cents to the closest string. A 43 Hz reading near MIDI 28
        // is about 74 cents sharp, so it is kept.
        return if (dist <= 150.0) f else null
    }

    companion object {
        const val SHORT_WINDOW = 4096
        const val LOW_MAX_HZ = 120.0    // upper limit of the low-range detector
        const val LOW_STRING_HZ = 70.0  // engage the long-window path only with strings this low
    }
}
