/*
 * Draws one row of the apps list with the app's icon, label, a status line and a switch. Selection
 * is read from engine.apps. Both a tap on the row and the switch call toggle with the package
 * name. The row passes the inverse of the current state, while the switch passes its new checked
 * value. The status line combines engine.appsMode with selection.
 */
package com.pelbeto.app.client.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.data.InstalledApp
import com.pelbeto.app.engine.AppsMode
import com.pelbeto.app.engine.EngineOptions

@Composable
internal fun LazyItemScope.AppsScreenItem(
    index: Int,
    items: List<InstalledApp>,
    engine: EngineOptions,
    onPrefs: (((ClientPrefs) -> ClientPrefs) -> Unit),
    iconOf: (String) -> Bitmap?,
    // AppsScreen's toggle: adds or removes a package from the selected apps via onPrefs
    toggle: (String, Boolean) -> Unit,
) {
    val app = items[index]
    // Selection comes from the engine options on every recomposition, so the row follows prefs
    // changes instead of keeping its own state.
    val selected = engine.apps.contains(app.packageName)
    // The lambda is also keyed on selected because it inverts that value. Without that key, a
    // stale captured value would toggle the app the wrong way.
    val onToggle = remember(onPrefs, app, selected) {
        { toggle(app.packageName, !selected) }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app.packageName, iconOf)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label, maxLines = 1)
            Text(
                text = if (
                    when (engine.appsMode) {
                        AppsMode.ALL -> true
                        AppsMode.ONLY_SELECTED -> selected
                        AppsMode.EXCEPT_SELECTED -> !selected
                    }
                ) {
                    "Через подключение"
                } else {
                    "Напрямую"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Needs no selected key, because the switch supplies the new checked value itself.
        val onSwitch = remember(onPrefs, app) {
            { checked: Boolean -> toggle(app.packageName, checked) }
        }
        Switch(checked = selected, onCheckedChange = onSwitch)
    }
}
