/*
 * Runs MainActivity end to end with a TestMic feeding synthetic audio, and checks both the screen
 * and the TunerViewModel state read through vm(). Each test sets the mic's tone or failure before
 * launchApp, so the first reads already see it. It then waits for or taps text on screen. The
 * cases cover chromatic detection then silence and stop, a read error, string matching in a
 * preset, transposing with clamp, reset and save, the about screen, and system back. tearDown
 * closes the scenario and removes the mic.
 */
package com.norrodor.app

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The tall 1400 dp screen gives the tuner and list room. tap() clicks without scrolling first.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class TunerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val mic = TestMic()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() {
        scenario.close()
        ShadowAudioRecord.clearSource()
    }

    @Test fun chromaticToneThenSilenceThenStop() {
        // 110 Hz is exactly MIDI 45 (69 − 24 for two octaves below 440 Hz), which is why the
        // screen must read A2 at +0 cents.
        mic.hz = 110.0
        scenario = launchApp(mic)
        rule.waitFor("110.0 Hz   +0 cents")
        rule.onNodeWithText("A2").assertIsDisplayed()
        mic.hz = 0.0
        // After the tone stops, the app gets up to 8 s to return to its idle prompt.
        rule.waitFor("Play a note…", ms = 8_000)
        scenario.moveToState(Lifecycle.State.CREATED)
        // Idling the main looper lets work posted while the activity stops finish before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val state = scenario.vm().state.value
        assertFalse(state.listening)
        assertNull(state.frequency)
    }

    @Test fun microphoneFailureShowsItsError() {
        // TestMic returns −3 from every read while failing is set, so the message quotes that
        // code.
        mic.failing = true
        scenario = launchApp(mic)
        rule.waitFor("Microphone read failed (-3)")
    }

    @Test fun selectedTuningResolvesToItsString() {
        // 12·log2(41.2/440) + 69 ≈ 28, which is E1 and the lowest string of the bass preset, so
        // the target is string index 0.
        mic.hz = 41.2
        scenario = launchApp(mic)
        // With nothing selected, the tuning button reads "Chromatic"; tapping it opens the list.
        rule.tap("Chromatic")
        rule.tap("Bass standard")
        rule.onNodeWithText("Bass standard").assertIsDisplayed()
        rule.waitFor("E1")
        assertEquals(0, scenario.vm().state.value.target?.stringIndex)
    }

    @Test fun transposeClampsResetsAndSaves() {
        scenario = launchApp(mic)
        rule.tap("Chromatic")
        rule.tap("Guitar standard")
        // Three steps up move 40 45 50 55 59 64 to 43 48 53 58 62 67.
        repeat(3) { rule.tap("+") }
        rule.onNodeWithText("+3 half steps").assertIsDisplayed()
        assertEquals(listOf(43, 48, 53, 58, 62, 67), scenario.vm().state.value.tuning?.notes)
        // Twelve more taps from +3 would make +15, but the label reads +12, so the shift stops at
        // 12.
        repeat(12) { rule.tap("+") }
        rule.onNodeWithText("+12 half steps").assertIsDisplayed()
        rule.tap("Reset")
        rule.onNodeWithText("Transpose").assertIsDisplayed()
        rule.tap("−")
        // After Reset and one step down, saving keeps the notes at the preset minus 1. It selects
        // them under the name "Guitar standard -1" and shows the row as "Transpose" again.
        rule.tap("Save shifted")
        rule.onNodeWithText("Guitar standard -1").assertIsDisplayed()
        rule.onNodeWithText("Transpose").assertIsDisplayed()
        assertEquals(listOf(39, 44, 49, 54, 58, 63), scenario.vm().state.value.tuning?.notes)
    }

    @Test fun aboutAndBack() {
        scenario = launchApp(mic)
        rule.tap("About · licenses")
        rule.onNodeWithText("Licenses").assertIsDisplayed()
        rule.onNodeWithContentDescription("Sycamore logo").assertIsDisplayed()
        rule.tap("◀ Back")
        rule.onNodeWithText("About · licenses").assertIsDisplayed()
    }

    @Test fun systemBack() {
        scenario = launchApp(mic)
        // Waiting for idle first lets the previous tap settle before back is dispatched.
        val back = {
            rule.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        rule.tap("Chromatic")
        rule.tap("+ New tuning")
        // Back goes from the editor to the list, from the list to the tuner, and from the about
        // screen to the tuner. The last back, from the tuner, finishes the activity.
        back()
        rule.onNodeWithText("+ New tuning").assertIsDisplayed()
        back()
        rule.onNodeWithText("About · licenses").assertIsDisplayed()
        rule.tap("About · licenses")
        back()
        rule.onNodeWithText("About · licenses").assertIsDisplayed()
        back()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
