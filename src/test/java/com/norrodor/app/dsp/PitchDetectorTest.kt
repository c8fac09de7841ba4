/*
 * Runs PitchDetector at 44.1 kHz over synthetic buffers. Clean sines, and a sine with a stronger
 * second harmonic, must come back within 3 cents of the fundamental. Quiet, too-short and noisy
 * buffers must give null.
 */
package com.norrodor.app.dsp

import kotlin.math.log2
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PitchDetectorTest {
    private val detector = PitchDetector(44_100)

    /**
     * The error in cents is 1200 times log2 of the ratio, and the !! makes a null detection fail
     * the test.
     */
    private fun assertNear(hz: Double, buffer: FloatArray) =
        assertEquals(0.0, 1200 * log2(detector.detect(buffer)!!.frequency / hz), 3.0)

    @Test fun cleanSineWithinAFewCents() {
        assertNear(196.0, tone(4096, 196.0 to 0.5))
        assertNear(82.41, tone(4096, 82.41 to 0.5))
    }

    @Test fun quietBufferIsGated() = assertNull(detector.detect(tone(4096, 220.0 to 0.005)))

    @Test fun bufferTooShortForTheLagRange() = assertNull(detector.detect(tone(60, 1000.0 to 0.5)))

    @Test fun noiseIsUnpitched() {
        val random = Random(7)
        assertNull(detector.detect(FloatArray(4096) { random.nextFloat() - 0.5f }))
    }

    @Test fun strongSecondHarmonicStillGivesTheFundamental() =
        assertNear(110.0, tone(4096, 110.0 to 0.25, 220.0 to 1.0))
}
