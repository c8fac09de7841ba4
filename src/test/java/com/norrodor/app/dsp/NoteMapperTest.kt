/*
 * Checks NoteMapper's conversions between frequency, MIDI number, note label and cents, anchored
 * at MIDI 69 = 440 Hz. It covers round trips, labels for negative MIDI numbers, and the sign of
 * cents.
 */
package com.norrodor.app.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoteMapperTest {
    @Test fun frequencyMidiAndLabelRoundTrip() {
        assertEquals(440.0, NoteMapper.frequencyOf(69), 1e-9)
        assertEquals(261.63, NoteMapper.frequencyOf(60), 0.01)
        for (midi in listOf(28, 40, 64, 100)) {
            assertEquals(midi.toDouble(), NoteMapper.midiOf(NoteMapper.frequencyOf(midi)), 1e-9)
        }
        // 12·log2(112/440) + 69 ≈ 45.3, so the nearest MIDI number is 45.
        assertEquals(45, NoteMapper.nearestMidi(112.0))
        assertEquals("C4", NoteMapper.label(60))
        assertEquals("F♯2", NoteMapper.label(42))
    }

    @Test fun negativeMidiKeepsNameAndOctave() {
        assertEquals("B-2", NoteMapper.label(-1))
        assertEquals("C-1", NoteMapper.label(0))
    }

    @Test fun centsAreSignedSharpPositive() {
        // 1200·log2(445/440) ≈ 19.56, and 880 Hz is one octave up, exactly +1200.
        assertEquals(19.56, NoteMapper.centsFrom(445.0, 69), 0.01)
        assertTrue(NoteMapper.centsFrom(435.0, 69) < 0)
        assertEquals(1200.0, NoteMapper.centsFrom(880.0, 69), 1e-9)
    }
}
