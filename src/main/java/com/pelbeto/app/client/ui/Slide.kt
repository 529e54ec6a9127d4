/*
 * Immutable value holding an icon, a title and body text.
 */
package com.pelbeto.app.client.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Slide(val icon: ImageVector, val title: String, val text: String)
