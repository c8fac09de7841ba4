/*
 * Opens the microphone as mono 16-bit PCM at 44.1 kHz and turns its stream into overlapping
 * analysis frames of WINDOW floats, each advanced by HOP new samples. The flow reads on the IO
 * dispatcher until its collector is cancelled. On exit, whether by cancellation or a thrown read
 * error, the recorder is stopped and released.
 */
package com.norrodor.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Microphone capture that yields successive sliding analysis frames. Each emitted
 * value is a FRESH array (a copy of the rolling frame buffer), so a frame may be
 * buffered downstream while the next is read.
 */
class AudioCapture {

    /** Frames on `flowOn(IO)`; the flow ends (stopping capture) when its collector is cancelled.
     *  @throws IllegalStateException if the microphone can't be opened or a read fails. */
    fun windows(): Flow<FloatArray> = flow {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer size argument is in bytes, so a floor of WINDOW gives at least 4096 16-bit
        // samples of buffering.
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(minBuffer, WINDOW),
        )
        // The recorder is released here because the try/finally that normally releases it has not
        // been entered yet.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone could not be opened")
        }
        try {
            record.startRecording()
            val window = FloatArray(WINDOW)
            val chunk = ShortArray(HOP)
            while (coroutineContext.isActive) {
                var read = 0
                // A single read may return fewer samples than asked, so the loop keeps filling the
                // chunk until exactly HOP samples arrive.
                while (read < HOP) {
                    val n = record.read(chunk, read, HOP - read)
                    // A non-positive return means the read failed; retrying would spin.
                    if (n <= 0) throw IllegalStateException("Microphone read failed ($n)")
                    read += n
                }
                // Drops the oldest HOP samples and keeps the newest 6144 at the front. Because the
                // window starts as zeros, the first three frames are partly zero and the fourth is
                // the first full one.
                System.arraycopy(window, HOP, window, 0, WINDOW - HOP)
                // Dividing by 32768 maps the 16-bit range -32768..32767 onto [-1, 1).
                for (i in 0 until HOP) window[WINDOW - HOP + i] = chunk[i] / 32768f
                emit(window.copyOf()) // fresh array per emit — downstream may buffer frames safely
            }
        } finally {
            runCatching { record.stop() } // tolerate a dead recorder during teardown
            record.release()
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        // ~0.19 s window at 44.1 kHz, advanced at ~21.5 hops per second.
        const val SAMPLE_RATE = 44100
        // With WINDOW = 4 × HOP, every sample appears in four consecutive frames.
        const val WINDOW = 8192
        const val HOP = 2048
    }
}
