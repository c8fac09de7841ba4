/*
 * Converts between hertz, fractional MIDI numbers and note labels on the equal-tempered scale,
 * with a tunable A4 reference.
 */
package com.norrodor.app.dsp

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/** frequency ↔ MIDI note number ↔ display name. A4 = 440 reference. */
object NoteMapper {

    const val A4_HZ = 440.0
    const val A4_MIDI = 69

    private fun log2(x: Double): Double = ln(x) / ln(2.0)

    /**
     * Each semitone multiplies frequency by 2^(1/12). MIDI 60 gives 440 × 2^(-9/12) ≈ 261.6 Hz.
     */
    fun frequencyOf(midi: Int, a4: Double = A4_HZ): Double =
        a4 * 2.0.pow((midi - A4_MIDI) / 12.0)

    /** Fractional MIDI note (69 = A4) for a frequency. Undefined for f ≤ 0. */
    fun midiOf(frequency: Double, a4: Double = A4_HZ): Double =
        A4_MIDI + 12.0 * log2(frequency / a4)

    /** Nearest MIDI note. */
    fun nearestMidi(frequency: Double, a4: Double = A4_HZ): Int =
        midiOf(frequency, a4).roundToInt()

    /** Signed cents from `midi` at A4 reference `a4`. */
    fun centsFrom(frequency: Double, midi: Int, a4: Double = A4_HZ): Double =
        1200.0 * log2(frequency / frequencyOf(midi, a4))

    private val NAMES = arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

    /**
     * floorMod keeps negative notes in 0..11, so MIDI -1 maps to B.
     */
    fun noteName(midi: Int): String = NAMES[Math.floorMod(midi, 12)]

    /**
     * floorDiv rounds down, so MIDI -1 gives octave -2.
     */
    fun octave(midi: Int): Int = Math.floorDiv(midi, 12) - 1 // MIDI 60 = C4

    fun label(midi: Int): String = "${noteName(midi)}${octave(midi)}"
}
