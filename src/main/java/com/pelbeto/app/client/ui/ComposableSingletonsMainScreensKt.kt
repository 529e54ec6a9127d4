/*
 * Two fixed row-scoped labels kept as top-level composable lambdas, so each is built once and
 * reused.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Кнопки/тексты в MainScreens.kt.
 */

val mainCopyText: @Composable RowScope.() -> Unit = {
    Text("Скопировать сведения для поддержки")
}
val mainCancelText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
