/*
 * Runs a tuner screen. It reads audio windows, detects a pitch in each window against the selected
 * tuning's notes, folds that pitch onto the strings and smooths it, then publishes everything as
 * one combined TunerState. It also keeps the user tunings, the selected id, the favorites and the
 * transpose, and saves each change through the repository. The state recomputes whenever the
 * reading, selection, transpose or user tunings change. Readings only arrive after startListening,
 * and stopListening clears them.
 */
package com.norrodor.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrodor.app.audio.AudioCapture
import com.norrodor.app.dsp.FramePitch
import com.norrodor.app.dsp.NoteMapper
import com.norrodor.app.dsp.OctaveShift
import com.norrodor.app.dsp.PitchSmoother
import com.norrodor.app.dsp.TargetResolver
import com.norrodor.app.tuning.Instrument
import com.norrodor.app.tuning.Tuning
import com.norrodor.app.tuning.TuningRepository
import java.util.UUID
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TunerViewModel(app: Application) : AndroidViewModel(app) {

    /** MIDI of the last resolved target, passed back to [TargetResolver] on the next
     *  reading; written only from the `combine` transform. */
    private var lastTargetMidi: Int? = null

    /**
     * Holds the running capture coroutine, which is active only between startListening and
     * stopListening.
     */
    private var listenJob: Job? = null

    private val repo = TuningRepository(app)
    private val capture = AudioCapture()

    /**
     * Stored values are loaded synchronously when the view model is constructed.
     */
    private val _userTunings = MutableStateFlow(repo.loadUserTunings())
    val userTunings: StateFlow<List<Tuning>> = _userTunings.asStateFlow()

    private val _selectedId = MutableStateFlow<String?>(repo.loadSelectedId())
    val selectedId: StateFlow<String?> = _selectedId.asStateFlow()

    private val _favorites = MutableStateFlow(repo.loadFavorites())
    val favorites: StateFlow<List<String>> = _favorites.asStateFlow()

    private val _transpose = MutableStateFlow(0)
    private val _reading = MutableStateFlow(Reading())

    val state: StateFlow<TunerState> = combine(
        _reading, _selectedId, _transpose, _userTunings
    ) { reading, selectedId, transpose, users ->
        val base = (Tuning.presets + users).firstOrNull { it.id == selectedId }
        val tuning = base?.transposed(transpose)
        val target = reading.frequency?.let {
            TargetResolver.resolve(it, tuning?.notes, lastTargetMidi)
        }
        // Becomes null whenever there is no frequency, so the next note is resolved without a
        // previous target.
        lastTargetMidi = target?.midi
        TunerState(
            reading.listening,
            reading.error,
            reading.frequency,
            tuning,
            transpose,
            target,
            reading.playedFrequency?.let {
                // Uses the octave-corrected frequency rather than the folded one, so this note can
                // sit in a different octave from the target.
                NoteMapper.nearestMidi(it)
            },
            reading.playedFrequency
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, TunerState())

    // ---- Favorites -------------------------------------------------------------------

    fun toggleFavorite(id: String) {
        // Removes the id if it is present, otherwise appends it, then persists the whole list.
        _favorites.value = if (id in _favorites.value)
            _favorites.value - id else _favorites.value + id
        repo.saveFavorites(_favorites.value)
    }

    // ---- Live pipeline ---------------------------------------------------------------

    fun startListening() {
        // Prevents a second pipeline from starting while one is already collecting.
        if (listenJob?.isActive == true) return
        listenJob = viewModelScope.launch {
            val analyzer = FramePitch(AudioCapture.SAMPLE_RATE)
            val stabilizer = PitchSmoother()
            val octave = OctaveShift()
            // Shows the listening state before the first window arrives.
            _reading.value = Reading(listening = true)
            // The map step runs on Dispatchers.Default because of flowOn, while collect runs in
            // viewModelScope. The catch step ends the flow with an error reading whose listening
            // flag is false.
            capture.windows()
                .map { window ->
                    analyzer.detect(window, currentStrings() ?: emptyList())
                }
                .flowOn(Dispatchers.Default)
                .catch { e -> _reading.value = Reading(error = e.message ?: "Audio error") }
                .collect { f0 ->
                    // Track the octave offset between the raw and folded pitch before smoothing.
                    val folded = f0?.let { TargetResolver.foldToStrings(it, currentStrings()) }
                    // An octave offset is recorded only when both the raw and the folded pitch
                    // exist.
                    if (f0 != null && folded != null) {
                        octave.push(octave.octavesBetween(f0, folded))
                    }
                    val smoothed = stabilizer.push(folded)
                    // When the smoother gives no pitch, the octave history is dropped so a stale
                    // offset is not applied to the next note.
                    if (smoothed == null) octave.clear()
                    // If current() returns 1, a smoothed 110 Hz becomes 220 Hz; if it returns -1,
                    // the result is 55 Hz.
                    val playedF0 = smoothed?.let { it * 2.0.pow(octave.current()) }
                    _reading.value = Reading(
                        listening = true,
                        frequency = smoothed,
                        playedFrequency = playedF0
                    )
                }
        }
    }

    fun stopListening() {
        // After cancelling, the empty Reading clears the frequency, so the combined state loses
        // its target.
        listenJob?.cancel()
        listenJob = null
        _reading.value = Reading()
    }

    /** Notes of the selected tuning with the current transpose applied, or null when
     *  nothing is selected. */
    private fun currentStrings(): List<Int>? {
        // Repeats the lookup in state but reads the flows directly, because the pipeline calls it
        // for every window. Keep both lookups in step.
        return (Tuning.presets + _userTunings.value)
            .firstOrNull { it.id == _selectedId.value }
            ?.transposed(_transpose.value)
            ?.notes
    }

    /** Latest detector output: the smoothed string-folded frequency and the
     *  octave-corrected played frequency. */
    private data class Reading(
        val listening: Boolean = false,
        val frequency: Double? = null,
        val playedFrequency: Double? = null,
        val error: String? = null
    )

    // ---- Tuning management ------------------------------------------------------------

    fun selectTuning(id: String?) {
        _selectedId.value = id
        // Any selection resets the transpose. The transpose itself is never persisted.
        _transpose.value = 0
        repo.saveSelectedId(id)
    }

    fun shiftTranspose(delta: Int) {
        // Clamped to -12..12, so 11 plus 3 gives 12.
        _transpose.value = (_transpose.value + delta).coerceIn(-12, 12)
    }

    fun resetTranspose() {
        _transpose.value = 0
    }

    /** `instrument` defaults to GUITAR. */
    fun saveTuning(id: String?, name: String, notes: List<Int>, instrument: Instrument = Instrument.GUITAR): String {
        // A null id creates a new tuning. An existing id replaces that tuning in place and keeps
        // its position.
        val newId = id ?: UUID.randomUUID().toString()
        val tuning = Tuning(
            id = newId,
            name = name.trim().ifEmpty { "Custom tuning" },
            notes = notes,
            instrument = instrument
        )
        val current = _userTunings.value
        _userTunings.value = if (current.any { it.id == newId }) {
            current.map { if (it.id == newId) tuning else it }
        } else {
            current + tuning
        }
        repo.saveUserTunings(_userTunings.value)
        return newId
    }

    fun deleteTuning(id: String) {
        _userTunings.value = _userTunings.value.filterNot { it.id == id }
        repo.saveUserTunings(_userTunings.value)
        // toggleFavorite also saves the trimmed favorites.
        if (id in _favorites.value) toggleFavorite(id) // drop the now-dangling favorite id
        // selectTuning(null) also resets the transpose to 0.
        if (_selectedId.value == id) selectTuning(null)
    }

    /** Save the current (possibly transposed) tuning as a new user tuning. */
    fun saveTransposedCopy() {
        val t = state.value.tuning ?: return
        val shift = state.value.transpose
        // A shift of 3 gives "+3", -2 gives "-2", and 0 gives "0".
        val suffix = if (shift > 0) "+$shift" else shift.toString()
        // The notes already include the transpose. Selecting the copy resets the transpose to 0,
        // so the notes are not shifted twice.
        val newId = saveTuning(null, "${t.name} $suffix", t.notes, t.instrument)
        selectTuning(newId)
    }
}
