package com.norrodor.app.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FramePitchTest {
    // A 100 Hz note that has just stopped: the freshest SHORT_WINDOW samples are silent, so only
    // the long-window pass over the whole frame can hear it.
    private val frame = tone(4096, 100.0 to 0.5) + FloatArray(4096)

    private fun detect(vararg strings: Int) = FramePitch(44_100).detect(frame, strings.toList())

    @Test fun longWindowPassNeedsAStringBelow70Hz() {
        assertEquals(100.0, detect(28, 43)!!, 1.0)
        assertNull(detect(40, 43))
        assertNull(detect())
    }

    @Test fun longWindowResultIsKeptOnlyNearAString() = assertNull(detect(28, 50))
}
