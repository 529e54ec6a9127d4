/*
 * Gathers fixed labels, an icon and a spacer as top-level composable lambdas, each created once.
 * Their receivers differ: RowScope ones fill row slots, LazyItemScope ones fill lazy list items,
 * and receiver-less ones fill plain composable slots.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Кнопки/тексты в SettingsScreen.kt.
 */

val settingsCloseText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}
/**
 * Has no receiver, so it fits plain composable slots rather than row content.
 */
val settingsExampleText: @Composable () -> Unit = {
    Text(text = "example.com")
}
val settingsSaveText: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
}
val settingsCancelText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
/**
 * Because contentDescription is null, accessibility services treat the icon as decorative and read
 * no label for it.
 */
val settingsSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}
val settingsSearchHint: @Composable () -> Unit = {
    Text("Поиск приложения")
}
val settingsAllText: @Composable () -> Unit = {
    Text("Все")
}
/**
 * Reads onSurfaceVariant from the theme during composition, so the text follows the active color
 * scheme.
 */
val settingsLoadingText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Загружаем список приложений…",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
val settingsSpacer16: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}
