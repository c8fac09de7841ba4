/*
 * Estimates the fundamental frequency of one audio buffer, or returns null for buffers that are
 * too short, too quiet or without a clear period. detect sets lag bounds from the frequency limits
 * and buffer size, gates on RMS, and fills diff with the normalised difference function. It then
 * finds the first dip below the threshold, may move to a multiple of that lag, and interpolates
 * the final lag into Hz. diff persists across calls and is reallocated only when the lag range
 * changes.
 */
package com.norrodor.app.dsp

/**
 * YIN-style pitch detector: a difference function normalised by its
 * cumulative mean, an absolute threshold on the first dip, a check of the
 * dips at multiples of that lag against octave errors, and parabolic
 * interpolation of the chosen lag.
 *
 * Lags are limited to half the buffer length, so the lowest frequency that
 * can be detected depends on the buffer size.
 */
class PitchDetector(
    private val sampleRate: Int,
    private val threshold: Double = 0.15,
    private val minFrequency: Double = 30.0,
    private val maxFrequency: Double = 1500.0,
    private val noiseGateRms: Double = 0.008,
) {
    /**
     * @property frequency detected fundamental in Hz
     * @property confidence 0..1, higher means a clearer periodicity
     */
    data class Result(val frequency: Double, val confidence: Double)

    private companion object {
        /** First-dip value above which the dips at multiples of its lag are checked. */
        const val OCTAVE_CHECK_MIN_DIP = 0.04
    }

    private var diff = DoubleArray(0)

    fun detect(buffer: FloatArray): Result? {
        val window = buffer.size / 2
        // At 44100 Hz tauMin is 29 and tauMax is min(window - 1, 1470); a 2048-sample buffer gives
        // tauMax 1023, so nothing below about 43 Hz can be found.
        val tauMin = maxOf(2, (sampleRate / maxFrequency).toInt())
        val tauMax = minOf(window - 1, (sampleRate / minFrequency).toInt())
        // An empty buffer also stops here, before the RMS divides by its size.
        if (tauMax <= tauMin + 2) return null

        var rms = 0.0
        for (s in buffer) rms += (s * s).toDouble()
        rms = kotlin.math.sqrt(rms / buffer.size)
        if (rms < noiseGateRms) return null

        // Difference function and its cumulative-mean normalisation (YIN).
        if (diff.size != tauMax + 1) diff = DoubleArray(tauMax + 1)
        diff[0] = 0.0
        for (tau in 1..tauMax) {
            var sum = 0.0
            for (i in 0 until window) {
                val delta = (buffer[i] - buffer[i + tau]).toDouble()
                sum += delta * delta
            }
            diff[tau] = sum
        }
        var running = 0.0
        diff[0] = 1.0
        for (tau in 1..tauMax) {
            running += diff[tau]
            // Each value becomes d(tau) * tau / (d(1) + ... + d(tau)), so near 0 marks a strong
            // period and 1 is average; a zero running sum gives 1 instead of a division by zero.
            diff[tau] = if (running == 0.0) 1.0 else diff[tau] * tau / running
        }

        // Absolute threshold: first lag below it; descend to its minimum.
        var tau = -1
        var probe = tauMin
        while (probe < tauMax) {
            if (diff[probe] < threshold) {
                // Descends to the local minimum but stops before tauMax, so tau + 1 stays
                // indexable for the interpolation.
                while (probe + 1 < tauMax && diff[probe + 1] < diff[probe]) probe++
                tau = probe
                break
            }
            probe++
        }

        // Octave-error correction: when the first dip is not deep, look for
        // the deepest dip near each multiple of its lag and move to a
        // multiple that is clearly deeper than the first dip and below the
        // threshold.
        if (tau >= 0) {
            val firstDip = diff[tau]
            if (firstDip > OCTAVE_CHECK_MIN_DIP) {
                val dips = ArrayList<Int>()
                var k = 2
                while (tau * k <= tauMax && k <= 8) {
                    val target = tau * k
                    // Target 200 gives half-width max(3, 6) = 6, so lags 194..206, clamped to the
                    // lag range, are scanned for the lowest value.
                    val half = maxOf(3, target / 30)
                    val lo = maxOf(tauMin, target - half)
                    val hi = minOf(tauMax, target + half)
                    var best = lo
                    var cursor = lo
                    while (cursor <= hi) {
                        if (diff[cursor] < diff[best]) best = cursor
                        cursor++
                    }
                    dips.add(best)
                    k++
                }
                val minVal = dips.minOfOrNull { diff[it] }
                if (minVal != null) {
                    // Walk the multiples upward and take the first one that
                    // is comparable to the deepest dip, not simply the deepest.
                    val deeper = dips.first { diff[it] <= minVal * 1.5 + 0.01 }
                    val candidate = diff[deeper]
                    if (candidate < 0.5 * firstDip && candidate < threshold) {
                        tau = deeper
                    }
                }
            }
            // Parabolic interpolation around the minimum. A flat
            // neighbourhood makes the offset indeterminate, so the integer
            // lag is used instead.
            val freq = if (tau in 2..tauMax - 1) {
                val s0 = diff[tau - 1]
                val s1 = diff[tau]
                val s2 = diff[tau + 1]
                // Vertex of the parabola through the three neighbours: s0 0.3, s1 0.1, s2 0.2 give
                // denominator -0.6 and lag tau + 0.167, so tau 100 at 44100 Hz yields about 440.3
                // Hz.
                val denominator = (2 * s1 - s2 - s0) * 2.0
                val offset = if (kotlin.math.abs(denominator) < 1e-12) {
                    tau.toDouble()
                } else {
                    tau + (s2 - s0) / denominator
                }
                sampleRate / offset
            } else {
                sampleRate.toDouble() / tau
            }
            if (freq < minFrequency || freq > maxFrequency) return null
            return Result(freq, (1.0 - diff[tau]).coerceIn(0.0, 1.0))
        }
        // No lag in range fell below the threshold, so the buffer counts as unpitched.
        return null
    }

}
