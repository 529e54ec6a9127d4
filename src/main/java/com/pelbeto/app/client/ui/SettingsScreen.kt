/*
 * Lays out the settings tab and the app picker. Each row shows one ClientPrefs value and either
 * flips it at once or opens the dialog picked by the dialog state. Every change is sent through
 * onPrefs as a function from old prefs to new, built with copy, so the caller applies it to
 * whatever prefs are current at that moment. ChoiceDialog picks from an enum's entries and closes
 * itself; TextDialog keeps its own text, enables Save only while a validator accepts it, and
 * returns trimmed text. AppsScreen asks for the app list once, filters it by a search query, and
 * adds or removes package names in the engine's app list.
 */
package com.pelbeto.app.client.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.data.ThemeMode
import com.pelbeto.app.engine.AppsMode
import com.pelbeto.app.engine.RouteMode

/**
 * Both bounds are inclusive; the MTU dialog uses them in its validator and in its error text.
 */
private const val MTU_MIN = 576
private const val MTU_MAX = 9000

/**
 * The when has no else branch, so a new RouteMode entry needs a label here before the code
 * compiles; appsModeText and themeText work the same way.
 */
private fun modeText(mode: RouteMode): String = when (mode) {
    RouteMode.TUNNEL -> "Весь трафик устройства"
    RouteMode.PROXY -> "Только прокси"
}

private fun appsModeText(mode: AppsMode): String = when (mode) {
    AppsMode.ALL -> "Все приложения"
    AppsMode.ONLY_SELECTED -> "Только выбранные"
    AppsMode.EXCEPT_SELECTED -> "Все, кроме выбранных"
}

private fun themeText(theme: ThemeMode): String = when (theme) {
    ThemeMode.DARK -> "Тёмная"
    ThemeMode.LIGHT -> "Светлая"
    ThemeMode.SYSTEM -> "Как в системе"
}

/**
 * One shape is shared by SwitchRow and ValueRow so that all settings rows look alike.
 */
private val rowShape = RoundedCornerShape(14.dp)

/** A whole row toggles the switch. */
@Composable private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The Row holds the only click handler and the Switch gets a null one, so a tap anywhere flips
    // the value once and the row is announced as a switch.
    Row(
        Modifier.fillMaxWidth().clip(rowShape).background(MaterialTheme.colorScheme.surface)
            .toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** A row with its current value below the title; tapping it opens something. */
@Composable private fun ValueRow(title: String, value: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is tappable as well.
    Column(
        Modifier.fillMaxWidth().clip(rowShape).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(title)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Picking an option applies it and closes the dialog. */
@Composable private fun <T> ChoiceDialog(title: String, options: List<T>, current: T, label: (T) -> String, onClose: () -> Unit, onPick: (T) -> Unit) {
    // The confirm button and a dismiss both just close the dialog; only a pick changes anything.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose, content = settingsCloseText) },
        title = { Text(title) },
        text = {
            Column {
                options.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(option == current, role = Role.RadioButton) { onPick(option); onClose() }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The RadioButton has no handler of its own; the selectable row handles
                        // the tap.
                        RadioButton(option == current, null)
                        Spacer(Modifier.width(12.dp))
                        Text(label(option))
                    }
                }
            }
        },
    )
}

/** A text value; Save stays disabled while the text is not valid, so nothing bad is saved. */
@Composable private fun TextDialog(
    title: String,
    initial: String,
    error: String,
    number: Boolean,
    placeholder: (@Composable () -> Unit)?,
    valid: (String) -> Boolean,
    onClose: () -> Unit,
    onSave: (String) -> Unit,
) {
    // initial is read only when the dialog first enters composition. Because closing removes the
    // dialog, each opening starts from the current value.
    var text by remember { mutableStateOf(initial) }
    // Validation runs on every recomposition, on the untrimmed text.
    val ok = valid(text)
    // Save sends text.trim(). Example: " 1400 " passes the MTU validator, which trims, and is
    // saved as "1400".
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton({ onSave(text.trim()); onClose() }, enabled = ok, content = settingsSaveText) },
        dismissButton = { TextButton(onClose, content = settingsCancelText) },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                text, { text = it },
                singleLine = true,
                placeholder = placeholder,
                isError = !ok,
                supportingText = if (ok) null else { { Text(error) } },
                keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Uri),
            )
        },
    )
}

/**
 * Holds which dialog is open; each row either changes prefs at once through onPrefs or sets that
 * dialog.
 */
@Composable fun SettingsScreen(
    prefs: ClientPrefs,
    appVersion: String,
    onPrefs: ((ClientPrefs) -> ClientPrefs) -> Unit,
    onOpenAppSetup: () -> Unit,
    onOpenLeakSettings: () -> Unit,
) {
    // null means no dialog is open, and close resets it to null.
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    val close = { dialog = null }
    val engine = prefs.engine
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Настройки", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The lambda copies the prefs it is given rather than the prefs captured here, so changes
        // made in a row are not lost.
        SwitchRow("Автоподключение", prefs.autoConnect) { on -> onPrefs { it.copy(autoConnect = on) } }
        SwitchRow("IPv6", engine.ipv6) { on -> onPrefs { it.copy(engine = it.engine.copy(ipv6 = on)) } }
        ValueRow("Режим подключения", modeText(engine.mode)) { dialog = SettingsDialog.MODE }
        ValueRow("Режим приложений", appsModeText(engine.appsMode)) { dialog = SettingsDialog.APPS_MODE }
        // This row leaves the screen through onOpenAppSetup instead of opening a dialog; it shows
        // only how many apps are picked.
        ValueRow("Приложения", "Выбрано: ${engine.apps.size}", onOpenAppSetup)
        ValueRow("DNS", engine.dns) { dialog = SettingsDialog.DNS }
        ValueRow("MTU", engine.mtu.toString()) { dialog = SettingsDialog.MTU }
        ValueRow("Тема", themeText(prefs.theme)) { dialog = SettingsDialog.THEME }
        // The value text is fixed; the row only opens a dialog that explains the Android setting
        // and links to it.
        ValueRow("Блокировать трафик без подключения", "Настраивается в Android") { dialog = SettingsDialog.BLOCK }
        Text("Версия $appVersion", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    when (dialog) {
        SettingsDialog.MODE -> ChoiceDialog("Режим подключения", RouteMode.entries, engine.mode, ::modeText, close) { mode ->
            onPrefs { it.copy(engine = it.engine.copy(mode = mode)) }
        }
        SettingsDialog.APPS_MODE -> ChoiceDialog("Режим приложений", AppsMode.entries, engine.appsMode, ::appsModeText, close) { mode ->
            onPrefs { it.copy(engine = it.engine.copy(appsMode = mode)) }
        }
        // DNS is only checked for being non-blank; any other text is saved as typed, trimmed.
        SettingsDialog.DNS -> TextDialog(
            "DNS", engine.dns, "Введите адрес DNS-сервера", false, settingsExampleText, { it.isNotBlank() }, close,
        ) { dns -> onPrefs { it.copy(engine = it.engine.copy(dns = dns)) } }
        // The MTU validator trims, parses and range-checks. Example: "1500" passes, while "500"
        // and "abc" leave Save disabled. Anything it accepts therefore converts with toInt on
        // save.
        SettingsDialog.MTU -> TextDialog(
            "MTU", engine.mtu.toString(), "Введите число от $MTU_MIN до $MTU_MAX", true, null,
            { it.trim().toIntOrNull()?.let { mtu -> mtu in MTU_MIN..MTU_MAX } == true }, close,
        ) { mtu -> onPrefs { it.copy(engine = it.engine.copy(mtu = mtu.toInt())) } }
        SettingsDialog.THEME -> ChoiceDialog("Тема", ThemeMode.entries, prefs.theme, ::themeText, close) { theme ->
            onPrefs { it.copy(theme = theme) }
        }
        // The confirm action closes the dialog first and then opens the Android settings.
        SettingsDialog.BLOCK -> AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton({ close(); onOpenLeakSettings() }) { Text("Открыть настройки Android") } },
            dismissButton = { TextButton(close, content = settingsCloseText) },
            title = { Text("Блокировка трафика") },
            text = {
                Text("Это задаётся в настройках Android: выберите NOOKAT, включите постоянное подключение и блокировку трафика без него.")
            },
        )
        // DIRECT has nothing behind it.
        SettingsDialog.DIRECT, null -> Unit
    }
}

/**
 * Loads the installed apps, filters them by a search query, and lets each row add or remove its
 * package from the engine's app list.
 */
@Composable fun AppsScreen(
    state: UiState,
    loadIcon: (String) -> Bitmap?,
    onLoad: () -> Unit,
    onPrefs: ((ClientPrefs) -> ClientPrefs) -> Unit,
) {
    // The Unit key runs onLoad once, when the screen enters composition, and not on later
    // recompositions.
    LaunchedEffect(Unit) { onLoad() }
    // rememberSaveable keeps the query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter is recomputed only when the app list or the query changes; a blank query matches
    // every app, since contains("") is true.
    val filtered = remember(state.apps, query) { state.apps.filter { it.label.contains(query.trim(), ignoreCase = true) } }
    // Adds or removes one package in the engine's app list.
    val toggle = remember(onPrefs) {
        { packageName: String, selected: Boolean ->
            onPrefs { p -> p.copy(engine = p.engine.copy(apps = if (selected) p.engine.apps + packageName else p.engine.apps - packageName)) }
        }
    }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Приложения", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Shows the current apps mode; changing it happens on the settings tab.
        Text("Режим: ${appsModeText(state.prefs.engine.appsMode)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = settingsSearchHint,
            leadingIcon = settingsSearchIcon,
        )
        // Clears the search so the full list shows again.
        TextButton({ query = "" }) { settingsAllText() }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty app list is shown as still loading.
            if (state.apps.isEmpty()) {
                item(content = settingsLoadingText)
            } else {
                // The rows take the filtered list, the engine prefs, onPrefs, the icon loader and
                // the shared toggle.
                items(
                    count = filtered.size,
                    key = AppsItemKey({ it.packageName }, filtered),
                    contentType = AppsItemContentType(AppsItemNoContentType, filtered),
                ) { index -> AppsScreenItem(index, filtered, state.prefs.engine, onPrefs, loadIcon, toggle) }
            }
            // A trailing spacer item sits below the last row.
            item(content = settingsSpacer16)
        }
    }
}
