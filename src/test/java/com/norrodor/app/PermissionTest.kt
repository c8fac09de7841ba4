/*
 * Checks the microphone-permission flow of MainActivity, starting from a launch where RECORD_AUDIO
 * is not granted. answer() taps the app's request button and checks that RECORD_AUDIO alone was
 * requested. It then hands the chosen result to onRequestPermissionsResult, granting the
 * permission on the application shadow first when the result is a grant. A grant must show the
 * tuner at once. A denial must offer "Open settings", which points at this package's details page,
 * and the tuner must appear once the activity resumes with the permission granted.
 */
package com.norrodor.app

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class PermissionTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Each test starts without the permission, so its first step is answer().
     */
    @Before fun setUp() {
        scenario = launchApp(TestMic(), granted = false)
    }

    @After fun tearDown() {
        scenario.close()
        // This removes the TestMic provider that launchApp installed, so a later test's launchApp
        // installs its own.
        ShadowAudioRecord.clearSource()
    }

    /** Taps "Allow microphone" and answers the system dialog with [result]. */
    @Suppress("DEPRECATION") // the system hands the dialog's answer in through this call
    private fun answer(result: Int) {
        // The about link is absent while the permission screen is shown instead of the tuner.
        rule.onNodeWithText("About · licenses").assertDoesNotExist()
        rule.tap("Allow microphone")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Granting before the callback keeps the real permission state in step with the
                // result the activity is told.
                shadowOf(it.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            }
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    @Test fun grantedShowsTheTuner() {
        answer(PackageManager.PERMISSION_GRANTED)
        rule.onNodeWithText("Chromatic").assertIsDisplayed()
        rule.onNodeWithText("Allow microphone").assertDoesNotExist()
    }

    @Test fun deniedForGoodOpensTheAppSettings() {
        answer(PackageManager.PERMISSION_DENIED)
        rule.tap("Open settings")
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
            assertEquals("package:com.norrodor.app", intent.dataString)
        }
        rule.onNodeWithText("About · licenses").assertDoesNotExist()
        // The user allows the microphone on the settings page and comes back.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { shadowOf(it.application).grantPermissions(Manifest.permission.RECORD_AUDIO) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Chromatic").assertIsDisplayed()
    }
}
