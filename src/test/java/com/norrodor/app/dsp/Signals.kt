package com.norrodor.app.dsp

import kotlin.math.PI
import kotlin.math.sin

/** [n] samples at 44.1 kHz of a sum of sines, each given as frequency to amplitude. */
fun tone(n: Int, vararg partials: Pair<Double, Double>) = FloatArray(n) { i ->
    partials.sumOf { (hz, amp) -> amp * sin(2 * PI * hz * i / 44_100) }.toFloat()
}
