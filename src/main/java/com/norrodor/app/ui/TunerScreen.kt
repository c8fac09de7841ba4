/*
 * Renders the tuner's main screen and its microphone-permission prompt as stateless Compose UI.
 * Everything shown comes from one TunerState snapshot, and every button press goes back out
 * through caller-supplied lambdas, so the only state kept here is the scroll position. TunerScreen
 * uses the detected target and the selected tuning to pick the note label, status text and tuning
 * colour, and to show the instrument and transpose controls. PermissionScreen is a separate screen
 * that offers either a permission request or a route to settings.
 */
package com.norrodor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norrodor.app.TunerState
import com.norrodor.app.dsp.NoteMapper
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun TunerScreen(
    state: TunerState,
    onOpenTunings: () -> Unit,
    onOpenAbout: () -> Unit,
    onTranspose: (Int) -> Unit,
    onResetTranspose: () -> Unit,
    onSaveTransposed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val target = state.target

    // The scroll is applied before the padding, so the padded content scrolls as one block on
    // short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top bar: title + tuning picker
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Norrodor",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted Box takes the width left over after the title and pins the button to
            // the end, so a long tuning name is cut with an ellipsis instead of pushing the title
            // aside.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                FilledTonalButton(onClick = onOpenTunings) {
                    // When there is no tuning, the button reads "Chromatic", which matches the
                    // chromatic-mode hint further down.
                    val label = state.tuning?.name ?: "Chromatic"
                    Text(
                        text = label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Big gauge
        val displayMidi = state.playedMidi ?: target?.midi
        // The played note wins over the target note for the label, while the needle still shows
        // cents measured against the target.
        val noteName = displayMidi?.let { NoteMapper.label(it) }
        NeedleGauge(
            cents = target?.cents,
            noteLabel = noteName,
            modifier = Modifier
                .widthIn(max = 290.dp)
                .fillMaxWidth(),
        )

        Spacer(Modifier.height(4.dp))
        // Status text is chosen by priority: any error first, then no frequency ("Play a note…" or
        // "Mic off"), then a reading. The last branch relies on a target whenever there is a
        // frequency. Locale.US keeps the decimal point fixed, so 440.04 Hz at 3.6 cents shows
        // "440.0 Hz   +4 cents".
        val status = when {
            state.error != null -> state.error
            state.frequency == null -> if (state.listening) "Play a note…" else "Mic off"
            else -> {
                // The played frequency is shown in preference to the raw detected frequency.
                val freq = state.playedFrequency ?: state.frequency
                "%.1f Hz   %+d cents".format(Locale.US, freq, target!!.cents.roundToInt())
            }
        }
        Text(
            text = status,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )

        Spacer(Modifier.height(8.dp))

        // The colour is computed once and passed to both the banner and the diagram, so they
        // always agree.
        val tuneColor = tuneColor(target?.cents, MaterialTheme.colorScheme.onSurface)
        NoteBanner(
            strings = state.tuning?.notes,
            targetMidi = target?.midi,
            targetIndex = target?.stringIndex,
            accent = tuneColor,
        )

        // Copying the tuning into a local value lets the compiler treat it as non-null inside the
        // block.
        val tuning = state.tuning
        if (tuning != null) {
            Spacer(Modifier.height(8.dp))
            InstrumentDiagram(
                tuning = tuning.notes,
                instrument = tuning.instrument,
                highlightIndex = target?.stringIndex,
                tuneColor = tuneColor,
            )

            Spacer(Modifier.height(8.dp))
            // Transpose controls — half-step up/down
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // onTranspose receives a relative step of -1 or +1, not an absolute amount.
                OutlinedButton(onClick = { onTranspose(-1) }) { Text("−") }
                // Only positive shifts get an explicit plus sign; a negative number already
                // carries its minus. So 3 gives "+3 half steps" and -2 gives "-2 half steps".
                val label = when {
                    state.transpose > 0 -> "+${state.transpose} half steps"
                    state.transpose < 0 -> "${state.transpose} half steps"
                    else -> "Transpose"
                }
                Text(label, style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { onTranspose(1) }) { Text("+") }
            }
            // Reset and Save shifted appear only while the tuning is shifted away from zero.
            if (state.transpose != 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onResetTranspose) { Text("Reset") }
                    TextButton(onClick = onSaveTransposed) { Text("Save shifted") }
                }
            }
        }

        // This hint covers the opposite case from the tuning block above, so exactly one of the
        // two is ever shown.
        if (state.tuning == null) {
            Spacer(Modifier.height(20.dp))
            Text(
                text = "Chromatic mode. Choose a tuning to see the instrument and its strings.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }

        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onOpenAbout) { Text("About · licenses") }
    }
}

@Composable
fun PermissionScreen(
    permanentlyDenied: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Norrodor",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Norrodor listens through the microphone to measure pitch. " +
                "Audio is analysed on your device and never recorded or sent anywhere.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        // When access is permanently denied, only the settings route is offered. Otherwise the
        // button asks for permission directly through onRequest.
        if (permanentlyDenied) {
            Text("Microphone access is turned off. Enable it in the app settings.")
            Spacer(Modifier.height(12.dp))
            Button(onClick = onOpenSettings) { Text("Open settings") }
        } else {
            Button(onClick = onRequest) { Text("Allow microphone") }
        }
    }
}
