/*
 * Smooths a per-frame octave offset by majority vote over a sliding deque of the last window
 * counts. octavesBetween rounds the log2 ratio of two readings, so 164.8 against 82.4 gives 1.
 * push records a count, trims the oldest and returns the vote. clear empties the history.
 */
package com.norrodor.app.dsp

import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Debounced octave-offset tracking. The majority over the last [window] raw
 * octave counts absorbs isolated jumps.
 */
class OctaveShift(private val window: Int = 9) {

    private val recent = ArrayDeque<Int>()

    /** Octaves between the raw and folded readings (0 when they already agree). */
    fun octavesBetween(raw: Double, folded: Double): Int =
        (ln(raw / folded) / ln(2.0)).roundToInt()

    /** Pushes this frame's raw octave count and returns the debounced shift. */
    fun push(octaves: Int): Int {
        recent.addLast(octaves)
        // Trimming after each add holds the deque at no more than window entries.
        if (recent.size > window) recent.removeFirst()
        return current()
    }

    /** Majority shift, ties broken toward the most recent value. */
    fun current(): Int {
        // An empty history reports no shift.
        if (recent.isEmpty()) return 0
        val counts = recent.groupingBy { it }.eachCount()
        // Example: history [1, 1, 0, 0] ties at two each, so the newer 0 wins.
        val best = counts.values.max()
        // reversed() walks most-recent first; first hit sharing the top count wins the tie
        return recent.reversed().first { counts[it] == best }
    }

    fun clear() = recent.clear()
}
