/*
 * Checks that OctaveShift rounds the log2 of a frequency ratio to whole octaves, and that pushed
 * readings are voted by majority over a sliding window, with ties going to the newest reading.
 */
package com.norrodor.app.dsp

import org.junit.Assert.assertEquals
import org.junit.Test

class OctaveShiftTest {
    @Test fun octavesBetweenRoundsTheRatio() {
        val shift = OctaveShift()
        assertEquals(1, shift.octavesBetween(164.8, 82.4))
        assertEquals(-2, shift.octavesBetween(55.0, 220.0))
        // 110 over 120 is about -0.13 octaves, which rounds to 0.
        assertEquals(0, shift.octavesBetween(110.0, 120.0))
    }

    @Test fun majorityOverTheWindowTiesToTheMostRecent() {
        val shift = OctaveShift(window = 3)
        assertEquals(0, shift.current())
        assertEquals(listOf(1, 0, 0), listOf(1, 0, 0).map(shift::push)) // 1:1 goes to the newer 0
        // Only the last three count: 0, 0, 1 gives 0, though four readings tie 2:2.
        assertEquals(listOf(0, 1, 1), listOf(1, 1, 0).map(shift::push))
        shift.clear()
        assertEquals(0, shift.current())
    }
}
