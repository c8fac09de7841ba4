/*
 * Maps a frequency to a target, either one of a list of string MIDI notes or the nearest chromatic
 * note when there is no list or no string is close enough. Both paths apply hysteresis against the
 * previous frame's target, so a reading near the midpoint between two notes does not make the
 * target flip. foldToStrings is a separate step that shifts a reading by one or two octaves when
 * that lands it near a string.
 */
package com.norrodor.app.dsp

import kotlin.math.abs
import kotlin.math.pow

object TargetResolver {

    /**
     * Extra cents by which another note must be closer before the previous
     * target is given up.
     */
    const val HYSTERESIS_CENTS = 15.0

    /**
     * Maximum distance from the selected string for it to become the
     * target; farther readings resolve to the nearest chromatic note.
     */
    const val MAX_STRING_DISTANCE_CENTS = 60.0

    /** Wider distance allowed while the previous target string is kept. */
    const val STICKY_STRING_CENTS = 90.0

    /**
     * A reading farther than this from every string is tried one and then
     * two octaves down and up.
     */
    const val FOLD_WINDOW_CENTS = 150.0

    /** Shifts the frequency by octaves only when that lands it near a string. */
    fun foldToStrings(frequency: Double, strings: List<Int>?): Double {
        if (strings.isNullOrEmpty() || nearestDistance(strings, frequency) <= FOLD_WINDOW_CENTS) {
            return frequency
        }
        // One octave down is tried before one octave up, then two octaves down and two up, and the
        // first shift within the window wins.
        for (octave in intArrayOf(-1, 1, -2, 2)) {
            val shifted = frequency * 2.0.pow(octave)
            if (nearestDistance(strings, shifted) <= FOLD_WINDOW_CENTS) return shifted
        }
        return frequency
    }

    private fun nearestDistance(strings: List<Int>, frequency: Double): Double =
        strings.minOf { abs(NoteMapper.centsFrom(frequency, it)) }

    /**
     * @param previousMidi target of the last frame that had one. An
     * existing target yields only when the frequency has clearly become
     * closer to another note.
     */
    fun resolve(frequency: Double, strings: List<Int>?, previousMidi: Int? = null): Target {
        if (strings.isNullOrEmpty()) {
            val midi = NoteMapper.nearestMidi(frequency)
            val committedMidi = if (previousMidi == null || previousMidi == midi) {
                midi
            } else {
                val previousDistance = abs(NoteMapper.centsFrom(frequency, previousMidi))
                val nearestDistance = abs(NoteMapper.centsFrom(frequency, midi))
                // Example: 55 cents from the previous note and 45 from the nearest gives 55 <= 60,
                // so the previous note stays; at 60 and 40 it is 60 > 55 and the target switches.
                if (previousDistance <= nearestDistance + HYSTERESIS_CENTS) {
                    previousMidi
                } else {
                    midi
                }
            }
            return Target(committedMidi, null, NoteMapper.centsFrom(frequency, committedMidi))
        }

        val nearestAbsDistance = strings.indices.minOf { index ->
            abs(NoteMapper.centsFrom(frequency, strings[index]))
        }
        // indexOf returns the first matching string, so with duplicate notes the earliest index is
        // the one kept.
        val previousIndex = previousMidi?.let { strings.indexOf(it) } ?: -1
        val bestIndex = if (
            previousIndex >= 0 &&
            abs(NoteMapper.centsFrom(frequency, strings[previousIndex])) <=
                nearestAbsDistance + HYSTERESIS_CENTS
        ) {
            previousIndex
        } else {
            strings.indices.minBy { index ->
                abs(NoteMapper.centsFrom(frequency, strings[index]))
            }
        }
        val selectedAbsDistance =
            abs(NoteMapper.centsFrom(frequency, strings[bestIndex]))

        // A kept previous target gets the wider sticky window.
        val margin = if (previousIndex == bestIndex) {
            STICKY_STRING_CENTS
        } else {
            MAX_STRING_DISTANCE_CENTS
        }
        if (selectedAbsDistance > margin) {
            // The chromatic fallback applies no hysteresis and reports a null string index.
            val midi = NoteMapper.nearestMidi(frequency)
            return Target(midi, null, NoteMapper.centsFrom(frequency, midi))
        }
        val midi = strings[bestIndex]
        return Target(midi, bestIndex, NoteMapper.centsFrom(frequency, midi))
    }
}
