package com.norrodor.app.dsp

/**
 * The target note of a reading.
 *
 * @property midi MIDI note of the target string/note
 * @property stringIndex index into the string list, or null for a chromatic target
 * @property cents signed distance (+ = sharp) between the frequency and the target
 */
data class Target(val midi: Int, val stringIndex: Int?, val cents: Double)
