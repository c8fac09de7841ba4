/*
 * Tests the tuning list and editor through the UI, then checks what TuningRepository holds in the
 * app's preferences. Each test starts from a fresh launch with a silent TestMic. newTuning, star
 * and top cover steps the tests repeat. The cases are favourite order and storage, creating a
 * tuning with another instrument and string count, editing and deleting, copying a preset, and
 * whether tunings, selection and favourites come back after a restart. Going by the assertions,
 * favourites are listed above "My tunings", and a starred tuning appears only once.
 */
package com.norrodor.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrodor.app.tuning.Instrument
import com.norrodor.app.tuning.Tuning
import com.norrodor.app.tuning.TuningRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class TuningsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each use builds a new repository and reads what was last saved.
     */
    private val stored get() = TuningRepository(ApplicationProvider.getApplicationContext())

    @Before fun setUp() {
        scenario = launchApp(TestMic())
    }

    @After fun tearDown() {
        scenario.close()
        ShadowAudioRecord.clearSource()
    }

    /** From the tuner, whose tuning button reads [from]: "+ New tuning", [name], Save. */
    private fun newTuning(from: String, name: String) {
        rule.tap(from)
        rule.tap("+ New tuning")
        rule.onNodeWithText("Tuning name").performTextInput(name)
        rule.tap("Save")
        // After Save, the tuning button reads the new name, so the next newTuning call passes that
        // name as from.
        rule.onNodeWithText(name).assertIsDisplayed()
    }

    /**
     * The index counts only the ☆ nodes still unstarred, in screen order, so starring one shifts
     * the indexes of the rest.
     */
    private fun star(index: Int) = rule.onAllNodesWithText("☆")[index].performClick()

    /**
     * This is the top edge in root coordinates, where smaller means higher. onNodeWithText needs
     * exactly one match, so each compared text must appear once.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun favoritesComeFirstInTheirOrderAndAreStored() {
        rule.tap("Chromatic")
        // star(1) stars Guitar drop D, which moves to Favorites, so ☆ index 0 is then Guitar
        // standard. The stored order is the order of starring.
        star(1)
        star(0)
        rule.onNodeWithText("Favorites").assertIsDisplayed()
        assertEquals(listOf("preset-guitar-drop-d", "preset-guitar-standard"), stored.loadFavorites())
        assertTrue(top("Favorites") < top("Guitar drop D") && top("Guitar drop D") < top("Guitar standard"))
        assertTrue(top("Guitar standard") < top("My tunings"))
        // Index 0 of ★ is always the top favourite, so two clicks unstar both. The section then
        // disappears and an empty list is stored.
        repeat(2) { rule.onAllNodesWithText("★")[0].performClick() }
        rule.onNodeWithText("Favorites").assertDoesNotExist()
        assertEquals(emptyList<String>(), stored.loadFavorites())
    }

    @Test fun newTuningIsListedSelectedAndStored() {
        rule.tap("Chromatic")
        rule.tap("+ New tuning")
        rule.onNodeWithText("Tuning name").performTextInput("Open D")
        // Going by the saved result, the editor starts from 40 45 50 55 59 64. Two + taps and one
        // − tap leave one added string, 69, and S1 then goes from 40 to 38.
        rule.tap("Bass")
        repeat(2) { rule.tap("+") }
        rule.tap("-")
        rule.onNodeWithText("S1 (0–127)").performTextReplacement("38")
        rule.tap("Save")
        rule.onNodeWithText("Open D").assertIsDisplayed()
        val saved = stored.loadUserTunings().single()
        // The id is generated, so it is taken from the saved value and the rest of the tuning is
        // compared whole.
        assertEquals(Tuning(saved.id, "Open D", listOf(38, 45, 50, 55, 59, 64, 69), Instrument.BASS), saved)
        assertEquals(saved.id, stored.loadSelectedId())
        rule.tap("Open D")
        // 38 is D2 and 69 is A4, counting from C4 = 60.
        rule.onNodeWithText("7 strings · D2 A2 D3 G3 B3 E4 A4").assertIsDisplayed()
        rule.tap("+ New tuning")
        // Saving with an empty name stores the tuning as "Custom tuning".
        rule.tap("Save")
        rule.onNodeWithText("Custom tuning").assertIsDisplayed()
    }

    @Test fun editReplacesInPlaceAndDeleteDropsFavoriteAndSelection() {
        newTuning("Chromatic", "First")
        newTuning("First", "Second")
        rule.tap("Second")
        // star(0) takes the first ☆; here that is First, as the stored favourite id below shows.
        star(0)
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.onNodeWithText("Edit tuning").assertIsDisplayed()
        // Only the name field reads "First" here, since the tuning button reads "Second".
        rule.onNodeWithText("First").performTextReplacement("Renamed")
        rule.tap("Save")
        rule.onNodeWithText("Renamed").assertIsDisplayed()
        // Editing keeps the tuning's place in the list and its id, so the favourite still points
        // at it.
        assertEquals(listOf("Renamed", "Second"), stored.loadUserTunings().map { it.name })
        val id = stored.loadUserTunings()[0].id
        assertEquals(listOf(id), stored.loadFavorites())
        rule.tap("Renamed")
        rule.onAllNodesWithText("Edit")[0].performClick()
        // Deleting the selected, starred tuning removes it from the stored tunings, favourites and
        // selection, so the stored selection becomes null.
        rule.tap("Delete")
        rule.onNodeWithText("Renamed").assertDoesNotExist()
        assertEquals(listOf("Second"), stored.loadUserTunings().map { it.name })
        assertEquals(emptyList<String>(), stored.loadFavorites())
        assertEquals(null, stored.loadSelectedId())
        // With no selection left, the tuning button reads "Chromatic" again.
        rule.tap("◀ Back")
        rule.onNodeWithText("Chromatic").assertIsDisplayed()
    }

    @Test fun copyOfAPresetSavesAsANewUserTuning() {
        rule.tap("Chromatic")
        // Copy index 0 belongs to Guitar standard. The editor opens as a new tuning named "Guitar
        // standard copy".
        rule.onAllNodesWithText("Copy")[0].performClick()
        rule.onNodeWithText("New tuning").assertIsDisplayed()
        rule.onNodeWithText("Guitar standard copy").assertIsDisplayed()
        rule.tap("Save")
        // The button now reads the copy's name. In the list it opens, the preset Guitar standard
        // is still shown.
        rule.tap("Guitar standard copy")
        rule.onNodeWithText("Guitar standard").assertIsDisplayed()
        val copy = stored.loadUserTunings().single()
        assertEquals(Tuning.presets[0].notes, copy.notes)
        // The copy has the same notes but a fresh id, so the read-only preset is left unchanged.
        assertNotEquals(Tuning.presets[0].id, copy.id)
    }

    @Test fun tuningsSelectionAndFavoritesSurviveARestart() {
        newTuning("Chromatic", "Kept")
        rule.tap("Kept")
        star(0)
        // The app is closed and relaunched. launchApp resets the view-model factory, so the new
        // view model reads the stored preferences again.
        scenario.close()
        scenario = launchApp(TestMic())
        rule.tap("Kept")
        rule.onNodeWithText("Favorites").assertIsDisplayed()
        // Text is matched exactly, so the check mark must be followed by its space.
        rule.onNodeWithText("★").assertIsDisplayed()
        rule.onNodeWithText("✓ ").assertIsDisplayed()
    }
}
