/*
 * Builds each frequency as cents above a MIDI note, so the expected cents can be read off
 * directly. Checks which note resolve picks and whether it picks a string index, and which octave
 * foldToStrings moves a frequency to.
 */
package com.norrodor.app.dsp

import org.junit.Assert.assertEquals
import org.junit.Test

class TargetResolverTest {
    private val guitar = listOf(40, 45, 50, 55, 59, 64)

    /** The frequency [cents] above MIDI [midi]. */
    private fun at(midi: Int, cents: Double) = NoteMapper.frequencyOf(midi) * Math.pow(2.0, cents / 1200)

    private fun assertTarget(midi: Int, index: Int?, cents: Double, actual: Target) {
        assertEquals(midi, actual.midi)
        assertEquals(index, actual.stringIndex)
        assertEquals(cents, actual.cents, 0.01)
    }

    @Test fun stringWithin60CentsElseChromaticWithNoIndex() {
        assertTarget(45, 1, 50.0, TargetResolver.resolve(at(45, 50.0), guitar))
        // 70 cents above 45 is beyond the 60-cent string reach, so the nearest note 46 is picked
        // at 70 - 100 = -30 cents.
        assertTarget(46, null, -30.0, TargetResolver.resolve(at(45, 70.0), guitar))
    }

    @Test fun previousStringIsKeptWithin90Cents() {
        assertTarget(45, 1, 80.0, TargetResolver.resolve(at(45, 80.0), guitar, previousMidi = 45))
        assertTarget(46, null, -5.0, TargetResolver.resolve(at(45, 95.0), guitar, previousMidi = 45))
    }

    @Test fun hysteresisHoldsThePreviousTargetBy15Cents() {
        val close = listOf(45, 46)
        assertTarget(46, 1, -45.0, TargetResolver.resolve(at(45, 55.0), close))
        // With 45 held, 55 cents above it stays on 45 though 46 is nearer, while 65 cents moves to
        // 46.
        assertTarget(45, 0, 55.0, TargetResolver.resolve(at(45, 55.0), close, previousMidi = 45))
        assertTarget(46, 1, -35.0, TargetResolver.resolve(at(45, 65.0), close, previousMidi = 45))
        // Chromatic mode has the same hysteresis.
        assertTarget(45, null, 55.0, TargetResolver.resolve(at(45, 55.0), null, previousMidi = 45))
        assertTarget(46, null, -35.0, TargetResolver.resolve(at(45, 65.0), null, previousMidi = 45))
    }

    @Test fun foldTriesDownThenUpThenTwoOctaves() {
        val e3 = NoteMapper.frequencyOf(52)
        // E3 is MIDI 52, and 52 - 12 = 40 is a string, so halving is chosen.
        assertEquals(e3 / 2, TargetResolver.foldToStrings(e3, listOf(40, 64)), 1e-9)
        assertEquals(e3 / 4, TargetResolver.foldToStrings(e3, listOf(28, 76)), 1e-9)
        assertEquals(e3 * 2, TargetResolver.foldToStrings(e3, listOf(64, 76)), 1e-9)
        // Here 51 is one semitone away, so E3 is kept even though doubling would land on 64.
        assertEquals(e3, TargetResolver.foldToStrings(e3, listOf(51, 64)), 1e-9)
        assertEquals(e3, TargetResolver.foldToStrings(e3, listOf(58)), 1e-9)
        assertEquals(e3, TargetResolver.foldToStrings(e3, null), 1e-9)
    }
}
