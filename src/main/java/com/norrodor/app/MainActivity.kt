/*
 * Root composable that first gates the app on the RECORD_AUDIO permission and then runs the tuner
 * UI. Until the permission is granted, it shows only the permission screen and returns early. Once
 * granted, it ties audio listening in the view model to the activity's started state and collects
 * the view model's state flows. It switches among the tuner, tuning list, about and editor screens
 * through a single remembered `screen` value, and the callbacks forward user actions to the view
 * model.
 */
package com.norrodor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrodor.app.tuning.Instrument
import com.norrodor.app.ui.AboutScreen
import com.norrodor.app.ui.TunerScreen
import com.norrodor.app.ui.TuningEditorScreen
import com.norrodor.app.ui.TuningListScreen
import com.norrodor.app.ui.PermissionScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    NorrodorApp(viewModel())
                }
            }
        }
    }
}

/** The screens that NorrodorApp switches among. A null Editor id marks a new tuning. */
sealed interface Screen {
    data object Tuner : Screen
    data object List : Screen
    data object About : Screen
    data class Editor(
        val id: String?,
        val name: String,
        val notes: kotlin.collections.List<Int>,
        val instrument: Instrument,
    ) : Screen
}

@Composable
fun NorrodorApp(vm: TunerViewModel) {
    val activity = LocalContext.current as ComponentActivity

    val micAllowed = {
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }
    // Seeded from the live permission check; after that the launcher callback and, while it is
    // missing, each resume (the user may have granted it on the settings page) change it.
    var granted by remember { mutableStateOf(micAllowed()) }
    // Needed because shouldShowRequestPermissionRationale also returns false before the first
    // request, so the rationale flag alone cannot tell "never asked" from "denied for good".
    var asked by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        granted = it
        asked = true
    }

    if (!granted) {
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = micAllowed() }
        // For example, asked=true and no rationale means the system dialog will not appear again,
        // so the screen points the user to the app's settings page instead.
        val permanentlyDenied = asked &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        PermissionScreen(
            permanentlyDenied = permanentlyDenied,
            onRequest = { launcher.launch(Manifest.permission.RECORD_AUDIO) },
            onOpenSettings = {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.packageName, null),
                    ),
                )
            },
        )
        // Returning here keeps the listening effect and flow collection below from ever running
        // without the permission.
        return
    }

    // Audio capture runs only while the app is started (in the foreground).
    LifecycleStartEffect(Unit) {
        // Called on every ON_START, and paired with stopListening on ON_STOP or when this leaves
        // composition, so starts and stops stay balanced.
        vm.startListening()
        onStopOrDispose { vm.stopListening() }
    }

    // These collectors pause while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val userTunings by vm.userTunings.collectAsStateWithLifecycle()
    val selectedId by vm.selectedId.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    var screen by remember { mutableStateOf<Screen>(Screen.Tuner) }

    BackHandler(enabled = screen != Screen.Tuner) {
        // Back from the editor goes to the list, and from any other screen to the tuner. The
        // handler is disabled on the tuner, so system back behaves normally there.
        screen = if (screen is Screen.Editor) Screen.List else Screen.Tuner
    }

    // Inset at the root, once for every screen.
    val padding = Modifier.safeDrawingPadding()
    // Binding `s` gives smart-cast access to the Editor's fields inside its lambdas. On save, the
    // id returned by saveTuning is selected, so the tuner opens on the tuning just saved, whether
    // it is new or edited.
    when (val s = screen) {
        Screen.Tuner -> TunerScreen(
            state = state,
            onOpenTunings = { screen = Screen.List },
            onOpenAbout = { screen = Screen.About },
            onTranspose = vm::shiftTranspose,
            onResetTranspose = vm::resetTranspose,
            onSaveTransposed = vm::saveTransposedCopy,
            modifier = padding,
        )

        // A null id in Screen.Editor marks a new tuning. Both "add" and "duplicate" pass null, so
        // saving them creates a tuning instead of overwriting the source.
        Screen.List -> TuningListScreen(
            userTunings = userTunings,
            selectedId = selectedId,
            favoriteIds = favorites,
            onToggleFavorite = vm::toggleFavorite,
            onSelect = { id ->
                vm.selectTuning(id)
                screen = Screen.Tuner
            },
            onNew = {
                screen = Screen.Editor(
                    null,
                    "",
                    listOf(40, 45, 50, 55, 59, 64),
                    Instrument.GUITAR,
                )
            },
            onEdit = { t ->
                screen = Screen.Editor(t.id, t.name, t.notes, t.instrument)
            },
            onCopy = { t ->
                screen = Screen.Editor(null, "${t.name} copy", t.notes, t.instrument)
            },
            onBack = { screen = Screen.Tuner },
            modifier = padding,
        )

        Screen.About -> AboutScreen(onBack = { screen = Screen.Tuner }, modifier = padding)

        is Screen.Editor -> TuningEditorScreen(
            existingId = s.id,
            initialName = s.name,
            initialNotes = s.notes,
            initialInstrument = s.instrument,
            onSave = { name, notes, instrument ->
                val tuningId = vm.saveTuning(s.id, name, notes, instrument)
                vm.selectTuning(tuningId)
                screen = Screen.Tuner
            },
            onDelete = s.id?.let { id ->
                {
                    // This lambda exists only when s.id is non-null, so the editor for a new or
                    // duplicated tuning gets a null onDelete.
                    vm.deleteTuning(id)
                    screen = Screen.List
                }
            },
            onCancel = { screen = Screen.List },
            modifier = padding,
        )
    }
}
