package com.norrodor.app

import android.Manifest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/**
 * The microphone under Robolectric: fed to the app's own AudioRecord through Robolectric's
 * audio-record source, paced at 44.1 kHz. It plays [clip] once, then a sine of [hz] (0 = silence);
 * with [failing] set every read returns an error code.
 */
class TestMic : ShadowAudioRecord.AudioRecordSource {
    @Volatile var hz = 0.0
    @Volatile var failing = false
    @Volatile var clip: ShortArray? = null
    @Volatile var clipPos = 0
    private var phase = 0.0

    override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (failing) return -3
        Thread.sleep(size * 1000L / 44_100)
        for (i in offset until offset + size) {
            val c = clip
            buffer[i] = if (c != null && clipPos < c.size) {
                c[clipPos++]
            } else {
                phase += 2 * PI * hz / 44_100
                (sin(phase) * 12_000).toInt().toShort()
            }
        }
        return size
    }
}

/** Starts MainActivity as a launcher would, after the user's "Allow" when [granted]. */
fun launchApp(mic: TestMic, granted: Boolean = true): ActivityScenario<MainActivity> {
    if (granted) {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
    }
    ShadowAudioRecord.setSourceProvider { mic }
    // Robolectric makes a new Application for each test, but lifecycle keeps the first one in
    // a static factory, which would hand it (and its stored preferences) to every later view model.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ActivityScenario<MainActivity>.vm(): TunerViewModel {
    lateinit var vm: TunerViewModel
    onActivity { vm = ViewModelProvider(it)[TunerViewModel::class.java] }
    return vm
}

fun ComposeTestRule.waitFor(text: String, ms: Long = 5_000) =
    waitUntil(ms) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()
