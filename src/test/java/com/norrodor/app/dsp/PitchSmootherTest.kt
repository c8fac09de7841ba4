/*
 * Feeds PitchSmoother one frame at a time to pin its counts. A first output needs five agreeing
 * readings and a new note needs three. An octave jump needs fourteen readings going up and six
 * going down. DEFAULT_HOLD_FRAMES nulls hold the last value before a reset, and attack frames are
 * skipped after a repluck.
 */
package com.norrodor.app.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PitchSmootherTest {
    private val smoother = PitchSmoother()

    /** Pushes [f] [times] times and returns each output. */
    private fun push(f: Double?, times: Int) = List(times) { smoother.push(f) }

    /**
     * Returns the fifth output, which is the first non-null one, and leaves the smoother locked on
     * 110 Hz.
     */
    private fun lockOn110() = push(110.0, 5).last()

    @Test fun locksOnAfterFiveAgreeingReadings() {
        assertEquals(listOf(null, null, null, null), push(110.0, 4))
        assertEquals(110.0, smoother.push(110.0)!!, 1e-6)
    }

    @Test fun anotherNoteIsCommittedAfterThree() {
        lockOn110()
        push(130.0, 2).forEach { assertEquals(110.0, it!!, 1e-6) }
        assertEquals(130.0, smoother.push(130.0)!!, 1e-6)
    }

    @Test fun octaveJumpsNeedFourteenUpAndSixDown() {
        lockOn110()
        push(220.0, 13).forEach { assertEquals(110.0, it!!, 1e-6) }
        assertEquals(220.0, smoother.push(220.0)!!, 1e-6)
        push(110.0, 5).forEach { assertEquals(220.0, it!!, 1e-6) }
        assertEquals(110.0, smoother.push(110.0)!!, 1e-6)
    }

    @Test fun holdReturnsTheLastValueThenResets() {
        lockOn110()
        push(null, PitchSmoother.DEFAULT_HOLD_FRAMES).forEach { assertEquals(110.0, it!!, 1e-6) }
        // One null past the hold gives null and drops the lock, so 110 Hz again needs five
        // readings.
        assertNull(smoother.push(null))
        assertEquals(listOf(null, null, null, null), push(110.0, 4))
    }

    @Test fun attackFramesAreSkippedAfterARepluck() {
        lockOn110()
        push(null, 5)
        // Without the skip the median would move on the third reading; with it, on the fifth.
        push(116.0, 4).forEach { assertEquals(110.0, it!!, 1e-6) }
        assertTrue(smoother.push(116.0)!! > 113.0)
    }
}
