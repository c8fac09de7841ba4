/*
 * Tests AudioCapture.windows() against a microphone whose samples count up from 0, so each value
 * in a window shows where it came from in the stream. It checks that windows have WINDOW samples,
 * start zero-filled, and shift by HOP with the newest samples at the end. It also checks that a
 * failed read becomes an exception quoting the error code. In both cases the recorder must end
 * stopped and released.
 */
package com.norrodor.app.audio

import android.media.AudioRecord
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class AudioCaptureTest {
    /**
     * The source provider sets this to the AudioRecord the capture creates, so assertReleased can
     * inspect it afterwards.
     */
    private var record: AudioRecord? = null
    private var next = 0

    /** A microphone whose samples count up 0, 1, 2, …, or whose reads fail with [error]. */
    private fun mic(error: Int? = null) = ShadowAudioRecord.setSourceProvider { r ->
        record = r
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                if (error != null) return error
                for (i in offset until offset + size) buffer[i] = (next++).toShort()
                return size
            }
        }
    }

    @After fun tearDown() = ShadowAudioRecord.clearSource()

    private fun assertReleased() {
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record!!.recordingState)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record!!.state)
    }

    @Test fun framesSlideByHopWithTheNewestAtTheEnd() = runBlocking {
        mic()
        val (first, second) = AudioCapture().windows().take(2).toList()
        val hop = AudioCapture.HOP
        assertEquals(AudioCapture.WINDOW, second.size)
        // These are hop samples counting up from the given start, each divided by 32768; for
        // example, counts(0) starts 0/32768, 1/32768, ….
        val counts = { from: Int -> FloatArray(hop) { (from + it) / 32768f } }
        // Only one hop has been read, so the older part of the first window is still zeros.
        assertArrayEquals(FloatArray(AudioCapture.WINDOW - hop), first.copyOfRange(0, AudioCapture.WINDOW - hop), 0f)
        assertArrayEquals(counts(0), first.copyOfRange(AudioCapture.WINDOW - hop, AudioCapture.WINDOW), 0f)
        // In the second window the first hop has moved left by HOP, and the next hop, counting
        // from HOP, fills the end.
        assertArrayEquals(counts(0), second.copyOfRange(AudioCapture.WINDOW - 2 * hop, AudioCapture.WINDOW - hop), 0f)
        assertArrayEquals(counts(hop), second.copyOfRange(AudioCapture.WINDOW - hop, AudioCapture.WINDOW), 0f)
        // take(2) cancelled the collector: the recorder is stopped and released.
        assertReleased()
    }

    @Test fun failedReadThrowsAndReleases() = runBlocking {
        // ERROR_INVALID_OPERATION is −3, the code the message must quote.
        mic(error = AudioRecord.ERROR_INVALID_OPERATION)
        val e = runCatching { AudioCapture().windows().toList() }.exceptionOrNull()
        assertEquals("Microphone read failed (-3)", e?.message)
        assertReleased()
    }
}
