/*
 * Turns per-frame pitch readings, with null for frames without one, into a steadier frequency,
 * through push called once per frame. Readings within SAME_NOTE_CENTS of the window median are
 * accepted; that median, in cents from 440 Hz, is low-passed into last. Other readings collect as
 * candidates until enough agree, and then they replace the window wholesale. Before any note is
 * held, START_FRAMES agreeing readings are needed to lock on. Null frames return last until the
 * hold runs out, which clears all state, last included.
 */
package com.norrodor.app.dsp

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Median-based stabilizer for the raw pitch stream: a median over the
 * recent readings (non-linear, so a single octave error cannot win)
 * followed by a dead-zone + adaptive-rate low-pass.
 *
 * A hold rides out momentary detection dropouts so the last reading stays
 * available between strums.
 */
class PitchSmoother(
    private val size: Int = 5,
    private val holdFrames: Int = DEFAULT_HOLD_FRAMES,
) {
    companion object {
        /** Dropout hold, in frames: how long the last reading is kept after detection stops. */
        const val DEFAULT_HOLD_FRAMES = 55

        /** Consecutive readings that must agree before quickly locking on. */
        private const val START_FRAMES = 5
        /** Frames needed to accept a jump of whole octaves upward. */
        private const val OCTAVE_UP_FRAMES = 14
        /** Frames needed to accept a jump of whole octaves downward. */
        private const val OCTAVE_DOWN_FRAMES = 6
        /**
         * A jump counts as a possible octave error only within 60 cents of a whole number of
         * octaves.
         */
        private const val OCTAVE_TOLERANCE_CENTS = 60.0
        /** Frames needed to accept a change to a different note. */
        private const val CHANGE_FRAMES = 3
        /**
         * After three same-direction moves of at least the dead zone, any step of 3 cents or more
         * is smoothed at a rate of at least 0.5.
         */
        private const val TREND_FRAMES = 3
        private const val TREND_MIN_CENTS = 3.0
        private const val TREND_RATE = 0.5
        private const val DEAD_ZONE_CENTS = 1.0
        /** Deviations within this range count as the same note. */
        private const val SAME_NOTE_CENTS = 100.0
        /** Missed frames that pending candidates survive; a longer dropout clears them. */
        private const val CANDIDATE_GAP_TOLERANCE = 2

        /** Missed frames after which a detection counts as a new pluck. */
        private const val REPLUCK_GAP_FRAMES = 5

        /**
         * Frames dropped at the start of a pluck that follows a silence gap,
         * so the attack transient stays out of the median.
         */
        private const val ATTACK_SKIP_FRAMES = 2

        /** Accepted frames after which the low-pass damps small wobble more strongly. */
        private const val CALM_AFTER_FRAMES = 12
    }

    /**
     * Accepted raw readings in Hz, oldest first, trimmed to size; its median is the current note.
     */
    private val recent = ArrayDeque<Double>()
    /**
     * Low-pass state in cents from 440 Hz; null makes the next accepted value pass through
     * unchanged.
     */
    private var smoothedCents: Double? = null
    private var last: Double? = null
    private var misses = 0

    // Direction and length of the current run of same-direction moves.
    private var trendDirection = 0
    private var trendFrames = 0

    // Readings that differ from the current note; committed once enough
    // of them agree with each other.
    private val candidates = ArrayList<Double>()
    // Readings accepted since the last commit.
    private var age = 0

    // Frames still to skip after a pluck that follows a silence gap
    // (see ATTACK_SKIP_FRAMES).
    private var attackToSkip = 0

    /**
     * @param frequency raw detection (Hz), or null if unreliable.
     * @return stabilized frequency (Hz), or null while unknown.
     */
    fun push(frequency: Double?): Double? {
        if (frequency == null) {
            misses++
            // Drop pending candidates after a short dropout.
            if (misses > CANDIDATE_GAP_TOLERANCE) candidates.clear()
            // With the default hold of 55, the 56th consecutive miss clears everything and null
            // frames then return null.
            if (misses > holdFrames) reset()
            return last
        }
        // A re-pluck after a real silence gap: arm the skip so the pluck's
        // opening transient can't reach the median.
        if (misses >= REPLUCK_GAP_FRAMES && recent.isNotEmpty()) {
            attackToSkip = ATTACK_SKIP_FRAMES
        }
        misses = 0
        if (recent.isEmpty()) {
            addCandidate(frequency)
            if (candidates.size >= START_FRAMES) {
                // The first two of the five candidates are dropped, so three readings seed the
                // window and the low-pass.
                commitCandidates(skip = ATTACK_SKIP_FRAMES)
            }
            return last
        }
        val deviation = cents(frequency, median())
        if (abs(deviation) <= SAME_NOTE_CENTS) {
            // Close to the current note: accepted directly.
            candidates.clear()
            // Just after a new pluck: skip the leading transient frames.
            if (attackToSkip > 0) {
                attackToSkip--
                return last
            }
            accept(frequency)
            return last
        } else {
            addCandidate(frequency)
            // The required agreement depends on how far the first pending
            // candidate lies from the current median.
            val firstCandidateDeviation = cents(candidates.first(), median())
            val needed = framesNeeded(firstCandidateDeviation).let {
                // After a re-pluck a change needs at least five agreeing readings, so two can be
                // dropped and three remain.
                if (attackToSkip > 0) maxOf(it, START_FRAMES) else it
            }
            if (candidates.size >= needed) {
                // A pending attack skip drops the first candidates instead.
                commitCandidates(skip = if (attackToSkip > 0) ATTACK_SKIP_FRAMES else 0)
            }
        }
        return last
    }

    /**
     * Examples: 700 cents is 0.58 octaves, rounded to 1 but 500 cents off, so 3 frames; 1190 cents
     * lies 10 cents from one octave up, so 14; -1200 gives 6.
     */
    private fun framesNeeded(deviation: Double): Int {
        val octaves = deviation / 1200.0
        val rounded = octaves.roundToInt()

        // Jumps close to whole octaves are likely octave errors and need
        // more confirmation; any other change needs CHANGE_FRAMES.
        if (rounded == 0 ||
            abs(octaves - rounded) * 1200.0 >= OCTAVE_TOLERANCE_CENTS
        ) {
            return CHANGE_FRAMES
        }

        return if (rounded > 0) OCTAVE_UP_FRAMES else OCTAVE_DOWN_FRAMES
    }

    private fun accept(frequency: Double) {
        recent.addLast(frequency)
        while (recent.size > size) recent.removeFirst()
        age++
        val target = cents(median(), NoteMapper.A4_HZ)
        last = NoteMapper.A4_HZ * 2.0.pow(lowPass(target) / 1200.0)
    }

    /** Keep only candidates within SAME_NOTE_CENTS of the previous candidate. */
    private fun addCandidate(frequency: Double) {
        // A reading more than 100 cents from the previous candidate starts a new run, so only
        // consecutive agreeing readings count toward a commit.
        if (candidates.isNotEmpty() && abs(cents(frequency, candidates.last())) > SAME_NOTE_CENTS) {
            candidates.clear()
        }
        candidates.add(frequency)
    }

    private fun commitCandidates(skip: Int = 0) {
        recent.clear()
        trendDirection = 0
        trendFrames = 0
        smoothedCents = null
        age = 0
        // The window and low-pass restart from the first kept candidate; if skip removes every
        // candidate, nothing is accepted and last keeps its value.
        candidates.drop(skip).forEach(::accept)
        candidates.clear()
        attackToSkip = 0
    }

    private fun reset() {
        recent.clear()
        candidates.clear()
        trendDirection = 0
        trendFrames = 0
        smoothedCents = null
        // Clearing last ends the hold: push returns null until a new note is committed.
        last = null
        age = 0
        attackToSkip = 0
    }

    private fun cents(f1: Double, f2: Double) = 1200.0 * kotlin.math.ln(f1 / f2) / kotlin.math.ln(2.0)

    private fun median(): Double {
        val sorted = recent.sorted()
        // An even-sized window yields the upper of its two middle values; recent must hold at
        // least one element.
        return sorted[sorted.size / 2]
    }

    /** Dead-zone + adaptive-rate low-pass on the pitch in cents. */
    private fun lowPass(targetCents: Double): Double {
        val previous = smoothedCents
        val result = if (previous == null) {
            targetCents
        } else {
            val delta = targetCents - previous
            // After 12 accepted frames, small moves get a wider 10-cent band and slower rates.
            val calm = age > CALM_AFTER_FRAMES
            // Count consecutive moves in the same direction.
            val direction = if (delta > 0) 1 else -1
            // Moves under 1 cent leave the trend count alone and get rate 0, so the output holds
            // still.
            if (abs(delta) >= DEAD_ZONE_CENTS) {
                if (direction == trendDirection) trendFrames++
                else {
                    trendDirection = direction
                    trendFrames = 1
                }
            }
            val trendCoherent = trendFrames >= TREND_FRAMES && abs(delta) >= TREND_MIN_CENTS
            val deadZone = if (calm) 10.0 else 6.0
            val alpha = when {
                abs(delta) < DEAD_ZONE_CENTS -> 0.0
                // Example, not calm: a 4-cent step moves 0.48 cents, a 20-cent step 8 cents, and a
                // 30-cent step 24 cents at rate 0.8.
                abs(delta) < deadZone -> if (calm) 0.07 else 0.12
                abs(delta) < 25.0 -> if (calm) 0.30 else 0.40
                else -> 0.80 // sudden jump (string change)
            }
            // A steady trend moves at least at TREND_RATE.
            val effective = if (trendCoherent) maxOf(alpha, TREND_RATE) else alpha
            previous + effective * delta
        }
        smoothedCents = result
        return result
    }
}
