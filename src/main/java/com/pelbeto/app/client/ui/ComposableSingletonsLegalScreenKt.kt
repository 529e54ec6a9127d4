/*
 * Defines two fixed-height spacers for lazy list items and one row-scoped label, as top-level
 * composable lambdas created once and reused wherever they are passed.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Кнопки/тексты в LegalScreen.kt.
 */

val legalSpacer6: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(6.dp))
}
val legalSpacer10: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
}
/**
 * The RowScope receiver lets it fill a row-scoped slot.
 */
val legalDeclineText: @Composable RowScope.() -> Unit = {
    Text("Отказаться и выйти")
}
