/*
 * Keeps three fixed labels as top-level composable lambdas with a RowScope receiver, built once
 * and passed into row-scoped content slots.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Кнопки/тексты в EntryScreens.kt.
 */

val entrySkipText: @Composable RowScope.() -> Unit = {
    Text("Пропустить")
}
val entryCancelText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
val entryLaterText: @Composable RowScope.() -> Unit = {
    Text("Позже")
}
