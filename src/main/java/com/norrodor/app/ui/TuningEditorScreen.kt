/*
 * Shows a form for creating or editing a tuning: its name, which instrument drawing to use, and an
 * integer note for each string. The name, notes and instrument live in local state, seeded from
 * the initial values and reset whenever existingId changes. Nothing reaches the caller until Save
 * passes the current name, a copy of the notes and the instrument to onSave. Cancel and Delete
 * only invoke their callbacks, and Delete appears only when onDelete is non-null.
 */
package com.norrodor.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.norrodor.app.tuning.Instrument

@Composable
fun TuningEditorScreen(
    existingId: String?,
    initialName: String,
    initialNotes: List<Int>,
    initialInstrument: Instrument,
    onSave: (String, List<Int>, Instrument) -> Unit,
    onDelete: (() -> Unit)?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The name uses rememberSaveable, so it survives configuration changes. The notes and
    // instrument use plain remember, so they fall back to the initial values when the screen is
    // recreated.
    var name by rememberSaveable(existingId) { mutableStateOf(initialName) }
    // Copies initialNotes into an observable list. Edits change this list in place and recompose
    // the rows, and the caller's list is left untouched.
    val notes = remember(existingId) { initialNotes.toMutableStateList() }
    var selectedInstrument by remember(existingId) { mutableStateOf(initialInstrument) }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
            Text(
                if (existingId == null) "New tuning" else "Edit tuning",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // toList() hands onSave a snapshot, so the caller never holds the live state list.
            Button(onClick = { onSave(name, notes.toList(), selectedInstrument) }) {
                Text("Save")
            }
        }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(40) },
            label = { Text("Tuning name") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )

        Text(
            "Instrument drawing",
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each enum entry gets one chip. Only one chip is selected at a time because
            // selectedInstrument holds a single value.
            Instrument.entries.forEach { inst ->
                FilterChip(
                    selected = selectedInstrument == inst,
                    onClick = { selectedInstrument = inst },
                    label = { Text(inst.displayName) },
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Strings: ${notes.size}", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button is enabled only while there are more than two strings. This keeps the
                // list from dropping below two entries and keeps notes.last() valid for the add
                // button.
                OutlinedButton(
                    onClick = { notes.removeAt(notes.lastIndex) },
                    enabled = notes.size > 2,
                ) { Text("-") }
                // A new string is the last note plus 5, capped at 96. For example, 40 gives 45,
                // and 93 or 96 both give 96. The button is disabled once there are ten strings.
                OutlinedButton(
                    onClick = { notes.add((notes.last() + 5).coerceAtMost(96)) },
                    enabled = notes.size < 10,
                ) { Text("+") }
            }
        }

        // weight(1f) gives the list the remaining height, so the Delete button stays below it.
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(notes) { index, note ->
                val label = note.toString()
                // The field shows the stored integer, so leading zeros disappear. Typing 007
                // displays 7. An edit that would go above 127 is ignored.
                OutlinedTextField(
                    value = label,
                    onValueChange = { v ->
                        val n = if (v.isEmpty()) 0 else v.toIntOrNull()
                        if (v.all { it.isDigit() } && n != null && n <= 127) notes[index] = n
                    },
                    label = { Text("S${index + 1} (0–127)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                )
            }
        }

        // The spacer and Delete button are drawn only when a delete callback was supplied.
        onDelete?.let {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = it, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Delete")
            }
        }
    }
}
