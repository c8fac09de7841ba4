package com.norrodor.app.tuning

/** The instruments a tuning can be drawn as; the editor shows one chip for each. */
enum class Instrument(val displayName: String) {
    GUITAR("Guitar"),
    BASS("Bass"),
}
