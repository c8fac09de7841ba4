/*
 * The start example: runs the app as a user would, with Robolectric as the Android host.
 *   mvn -B test -Dtest=RunApp [-Dwav=FILE] [-Dtap="Label;Label"]
 * It grants RECORD_AUDIO as the user's "Allow" would, starts MainActivity, taps each label of -Dtap
 * in turn (the first node with exactly that text), then plays the WAV file (16-bit mono PCM at
 * 44.1 kHz) into the microphone at its real rate, followed by silence. When it has played, it
 * prints what the screen shows as text. Without -Dwav the microphone gives silence.
 */
package com.norrodor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioSystem
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val mic = TestMic()
        val scenario = launchApp(mic)
        System.getProperty("tap").orEmpty().split(';').filter { it.isNotEmpty() }.forEach(::tap)
        System.getProperty("wav").orEmpty().takeIf { it.isNotEmpty() }?.let { path ->
            val clip = readWav(File(path))
            mic.clip = clip
            rule.waitUntil(clip.size * 1000L / 44_100 + 10_000) { mic.clipPos >= clip.size }
        }
        rule.waitForIdle()
        println(rule.onRoot().printToString())
        scenario.close()
        ShadowAudioRecord.clearSource()
    }

    /** Scrolls [label] into view, as a finger would, and taps the first node with that text. */
    private fun tap(label: String) {
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        if (rule.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty()) {
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(label)) } }
        }
        val node = rule.onAllNodesWithText(label)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun readWav(file: File): ShortArray {
        val input = AudioSystem.getAudioInputStream(file)
        val format = input.format
        require(format.sampleSizeInBits == 16 && format.channels == 1 && format.sampleRate == 44_100f) {
            "$file: expected 16-bit mono PCM at 44.1 kHz, got $format"
        }
        val order = if (format.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        val shorts = ByteBuffer.wrap(input.readBytes()).order(order).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }
}
