/*
 * Draws a scrollable picker of tunings and keeps no state of its own: the list contents, the
 * selected id and the favorite ids all come in as parameters, and every tap goes back out through
 * a callback. The caller therefore owns selection, favorites and storage, and must pass the
 * updated lists back in to see any change. Rows come in a fixed order: Chromatic, resolved
 * favorites, the remaining user tunings and the remaining presets. Each row is built by TuningRow,
 * headers by SectionLabel and subtitles by describe.
 */
package com.norrodor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norrodor.app.dsp.NoteMapper
import com.norrodor.app.tuning.Tuning

// Gold for the "favorite" star (Color(0xFFFFB300)).
private val FavoriteGold = Color(0xFFFFB300)

/**
 * The tuning list as a full screen. Offers "New tuning", "My tunings"
 * (editable, with a favorite star), "Preset tunings" (read-only,
 * favorite-able, copy into My tunings to edit) and the "Chromatic" option
 * (default) to detect any note. Favorites are shown at the top of the list
 * above My tunings.
 */
@Composable
fun TuningListScreen(
    userTunings: List<Tuning>,
    selectedId: String?,
    favoriteIds: List<String>,
    onToggleFavorite: (String) -> Unit,
    onSelect: (String?) -> Unit,
    onNew: () -> Unit,
    onEdit: (Tuning) -> Unit,
    onCopy: (Tuning) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back and New sit at opposite ends of the top bar because of the SpaceBetween
            // arrangement.
            TextButton(onClick = onBack) { Text("◀ Back") }
            Button(onClick = onNew) { Text("+ New tuning") }
        }

        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // Chromatic is selected when selectedId is null, and choosing it reports null. It
            // passes no star or action, so its row shows neither.
            item {
                TuningRow(
                    title = "Chromatic",
                    subtitle = "Any note (default)",
                    selected = selectedId == null,
                    onClick = { onSelect(null) },
                )
            }

            // User tunings are placed before the presets, so if an id exists in both, find
            // resolves the favorite to the user tuning.
            val allTunings = userTunings + Tuning.presets
            // Favorites keep the order of favoriteIds, and ids that match no tuning are dropped by
            // mapNotNull. For example, ids ["b","x","a"] where x is unknown give the rows b, then
            // a.
            val favorites = favoriteIds.mapNotNull { id -> allTunings.find { it.id == id } }
            if (favorites.isNotEmpty()) {
                item { SectionLabel("Favorites") }
                // The "fav-" prefix keeps these keys apart from the plain-id keys used in the
                // later sections.
                items(favorites, key = { "fav-${it.id}" }) { tuning ->
                    val isUserTuning = tuning.id in userTunings.map { it.id }
                    // A favorite that belongs to userTunings offers Edit, while a favorite preset
                    // offers Copy, matching the choice made in its home section.
                    TuningRow(
                        title = tuning.name,
                        subtitle = describe(tuning),
                        selected = selectedId == tuning.id,
                        onClick = { onSelect(tuning.id) },
                        starred = true,
                        onStar = { onToggleFavorite(tuning.id) },
                        action = if (isUserTuning) "Edit" else "Copy",
                        onAction = { if (isUserTuning) onEdit(tuning) else onCopy(tuning) },
                    )
                }
            }

            // My tunings excluding those already shown under Favorites.
            val favoriteSet = favorites.map { it.id }.toSet()
            // Favorites are taken out of this section, and out of the presets below, so each
            // tuning appears exactly once in the list.
            val nonFavoriteMyTunings = userTunings.filter { it.id !in favoriteSet }
            item { SectionLabel("My tunings") }
            // The hint is based on userTunings rather than the filtered list. If every user tuning
            // is a favorite, this section shows only its label.
            if (userTunings.isEmpty()) {
                item {
                    Text(
                        "You haven't created any tuning yet. Tap \"+ New tuning\".",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            items(nonFavoriteMyTunings, key = { it.id }) { tuning ->
                TuningRow(
                    title = tuning.name,
                    subtitle = describe(tuning),
                    selected = selectedId == tuning.id,
                    onClick = { onSelect(tuning.id) },
                    starred = false,
                    onStar = { onToggleFavorite(tuning.id) },
                    action = "Edit",
                    onAction = { onEdit(tuning) },
                )
            }
            item { SectionLabel("Preset tunings (read-only — copy into My tunings to edit)") }
            // Presets use the same favoriteSet filter as the user tunings above.
            val nonFavoritePresets = Tuning.presets.filter { it.id !in favoriteSet }
            items(nonFavoritePresets, key = { it.id }) { preset ->
                TuningRow(
                    title = preset.name,
                    subtitle = describe(preset),
                    selected = selectedId == preset.id,
                    onClick = { onSelect(preset.id) },
                    starred = false,
                    onStar = { onToggleFavorite(preset.id) },
                    action = "Copy",
                    onAction = { onCopy(preset) },
                )
            }
        }
    }
}

/**
 * The subtitle gives the note count followed by each note's label from NoteMapper, joined by
 * spaces. A tuning with no notes yields "0 strings · ".
 */
private fun describe(t: Tuning): String =
    "${t.notes.size} strings · " + t.notes.joinToString(" ") { NoteMapper.label(it) }

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The star shows only when both starred and onStar are given, and the action button only when both
 * action and onAction are given. Leaving them null hides those controls.
 */
@Composable
private fun TuningRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    starred: Boolean? = null,
    onStar: (() -> Unit)? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column {
        // The whole row is clickable and reports onClick. The star and action are separate buttons
        // with their own handlers placed inside that row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (starred != null && onStar != null) {
                IconButton(onClick = { onStar() }) {
                    Text(
                        text = if (starred) "★" else "☆",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (starred) FavoriteGold else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    )
                }
            }
            // weight(1f) gives the text column all leftover width, which pushes the check mark and
            // the action button to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            // Selection is shown twice: by the primary-colored bold title and by this trailing
            // check mark.
            if (selected) Text("✓ ", color = MaterialTheme.colorScheme.primary)
            if (action != null && onAction != null) {
                TextButton(onClick = { onAction() }) { Text(action) }
            }
        }
        // Every row, including the last, ends with a divider below its content.
        HorizontalDivider()
    }
}
