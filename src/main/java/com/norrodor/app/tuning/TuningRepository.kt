/*
 * Keeps the user tunings, the selected tuning id and the favorite ids in the app's
 * SharedPreferences, as JSON text. A value that was never saved loads as empty or null.
 */
package com.norrodor.app.tuning

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class TuningRepository(context: Context) {

    private val prefs = context.getSharedPreferences("tunings", Context.MODE_PRIVATE)

    fun loadUserTunings(): List<Tuning> {
        val array = JSONArray(prefs.getString(KEY_USER_TUNINGS, null) ?: return emptyList())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val notes = o.getJSONArray("notes")
            Tuning(
                id = o.getString("id"),
                name = o.getString("name"),
                notes = (0 until notes.length()).map { notes.getInt(it) },
                instrument = Instrument.valueOf(o.getString("instrument")),
            )
        }
    }

    fun saveUserTunings(tunings: List<Tuning>) {
        val array = JSONArray()
        tunings.forEach { t ->
            array.put(
                JSONObject()
                    .put("id", t.id)
                    .put("name", t.name)
                    .put("notes", JSONArray(t.notes))
                    .put("instrument", t.instrument.name),
            )
        }
        prefs.edit().putString(KEY_USER_TUNINGS, array.toString()).apply()
    }

    /** Null means chromatic mode. */
    fun loadSelectedId(): String? = prefs.getString(KEY_SELECTED_ID, null)

    fun saveSelectedId(id: String?) {
        prefs.edit().putString(KEY_SELECTED_ID, id).apply()
    }

    /** Favorite ids in the order they were starred. */
    fun loadFavorites(): List<String> {
        val array = JSONArray(prefs.getString(KEY_FAVORITES, null) ?: return emptyList())
        return (0 until array.length()).map { array.getString(it) }
    }

    fun saveFavorites(ids: List<String>) {
        prefs.edit().putString(KEY_FAVORITES, JSONArray(ids).toString()).apply()
    }

    private companion object {
        const val KEY_USER_TUNINGS = "user_tunings"
        const val KEY_SELECTED_ID = "selected_id"
        const val KEY_FAVORITES = "favorites"
    }
}
