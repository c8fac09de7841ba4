package com.norrodor.app.tuning

/**
 * A named set of string notes as MIDI numbers, lowest string first.
 *
 * @property id stable key used for selection, favorites and storage
 */
data class Tuning(
    val id: String,
    val name: String,
    val notes: List<Int>,
    val instrument: Instrument = Instrument.GUITAR,
) {
    /** The same tuning with every note shifted by [semitones]; id, name and instrument stay. */
    fun transposed(semitones: Int): Tuning = copy(notes = notes.map { it + semitones })

    companion object {
        /** Read-only tunings, listed under "Preset tunings". Their ids must never change. */
        val presets: List<Tuning> = listOf(
            Tuning("preset-guitar-standard", "Guitar standard", listOf(40, 45, 50, 55, 59, 64)),
            Tuning("preset-guitar-drop-d", "Guitar drop D", listOf(38, 45, 50, 55, 59, 64)),
            Tuning("preset-bass-standard", "Bass standard", listOf(28, 33, 38, 43), Instrument.BASS),
        )
    }
}
