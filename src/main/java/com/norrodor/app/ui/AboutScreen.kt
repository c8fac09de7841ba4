/*
 * The about screen: what the app is and does, its pictures, and the licences of the libraries
 * it ships. It keeps no state but its scroll position; "◀ Back" goes out through onBack.
 */
package com.norrodor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norrodor.app.R

/**
 * The modifier passed in goes on the Column before the file's own size, scroll and padding, so a
 * caller's padding or size applies outside the scrolling area.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // verticalScroll comes before padding, so the 16/12 dp padding scrolls along with the content.
    // Without the scroll, content taller than the screen could not be reached.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // align(Start) overrides the Column's centred alignment for this one child, putting the
        // button at the start edge.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("◀ Back") }
        Text(
            "Norrodor",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        // widthIn caps the width at 320 dp, and fillMaxWidth then fills up to that cap. On a 411
        // dp wide screen, 379 dp remain after the padding, so the picture is 320 dp wide; on a
        // narrower screen it takes the full inner width.
        Image(
            painter = painterResource(R.drawable.about_photo),
            contentDescription = "Norrodor photo",
            modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
        )
        Text(
            "A chromatic and string tuner. It listens through the microphone, shows the note you " +
                "play against the nearest note or the strings of a chosen tuning, and lets you " +
                "keep, edit and transpose your own tunings. Audio is analysed on your device and " +
                "never recorded or sent anywhere.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // TunerTest.aboutAndBack finds this image by this exact contentDescription.
        Image(
            painter = painterResource(R.drawable.sycamore_logo),
            contentDescription = "Sycamore logo",
            modifier = Modifier.size(96.dp),
        )
        // This heading is start-aligned like the back button, while the centred title and images
        // stay in the middle.
        Text(
            "Licenses",
            modifier = Modifier.align(Alignment.Start),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // fillMaxWidth gives the text the full inner width, so its lines start at the start edge
        // rather than being centred as a narrower block.
        Text(
            "Kotlin, kotlinx.coroutines, AndroidX and Jetpack Compose are used under the " +
                "Apache License 2.0.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
