package com.norrodor.app

import com.norrodor.app.dsp.Target
import com.norrodor.app.tuning.Tuning

/** Immutable snapshot of the tuner's state. */
data class TunerState(
    val listening: Boolean = false,
    val error: String? = null,
    val frequency: Double? = null,
    val tuning: Tuning? = null,
    val transpose: Int = 0,
    val target: Target? = null,
    // The played note and its measured frequency.
    val playedMidi: Int? = null,
    val playedFrequency: Double? = null,
)
