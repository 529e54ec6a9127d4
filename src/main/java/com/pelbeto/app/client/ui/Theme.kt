/*
 * Sets up the app's Compose theme and a few shared building blocks. NookatTheme picks the dark or
 * light scheme, makes the status bar icons match it through a SideEffect, and provides
 * onBackground as the default text color. The other composables read MaterialTheme.colorScheme, so
 * they get the brand colors only when placed inside NookatTheme. AppIcon loads its bitmap on the
 * IO dispatcher through produceState, which is keyed on the package name, and draws a placeholder
 * box until the bitmap arrives.
 */
package com.pelbeto.app.client.ui

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Brand colors. Primary stays dark enough for white text in both schemes.
private val DarkColors = darkColorScheme(
    primary = Color(0xFF3F6FF0),
    onPrimary = Color.White,
    secondary = Color(0xFF2EC4A0),
    onSecondary = Color(0xFF00201A),
    background = Color(0xFF0E1116),
    onBackground = Color(0xFFE8ECF2),
    surface = Color(0xFF171B22),
    onSurface = Color(0xFFE8ECF2),
    surfaceVariant = Color(0xFF242B36),
    onSurfaceVariant = Color(0xFFA9B3C1),
    outline = Color(0xFF3A4452),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF2D0000),
)

/**
 * Sets the same thirteen roles as DarkColors, so any composable reading colorScheme finds a brand
 * value in either mode; roles set in neither scheme keep the Material defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2F5FE0),
    onPrimary = Color.White,
    secondary = Color(0xFF13896F),
    onSecondary = Color.White,
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF11151C),
    surface = Color.White,
    onSurface = Color(0xFF11151C),
    surfaceVariant = Color(0xFFE5E9F1),
    onSurfaceVariant = Color(0xFF525C6B),
    outline = Color(0xFFC2C9D5),
    error = Color(0xFFC62828),
    onError = Color.White,
)

@Composable fun NookatTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Edge to edge the status bar lies over the app's own background: its icons follow the theme.
    val view = LocalView.current
    // A layout preview has no real Activity window, so the guard skips it there; the as? cast does
    // nothing for a context that is not an Activity. SideEffect runs after every successful
    // composition, so a theme switch flips the icons: dark = false gives
    // isAppearanceLightStatusBars = true, which means dark icons on the light background.
    if (!view.isInEditMode) SideEffect {
        (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = !dark }
    }
    // The choice rests only on the dark flag; no dynamic or wallpaper colors are used.
    val colors = if (dark) DarkColors else LightColors
    // Plain text of the screens outside the main Scaffold reads on the scheme's background.
    MaterialTheme(colorScheme = colors) { CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content) }
}

/** Full-width main button. While busy it shows a spinner and takes no clicks. */
@Composable fun PrimaryButton(label: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    // The fixed 52dp height keeps the button the same size when the spinner replaces the label.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(14.dp),
    ) {
        if (busy) {
            // Busy disables the button, so LocalContentColor here is the Button's disabled content
            // color, and the spinner matches what the label would show.
            CircularProgressIndicator(Modifier.size(22.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Plain solid brand mark: a rounded primary square with the letter N. */
@Composable fun BrandMark(size: Dp) {
    // The corner radius scales with the mark: a 64dp mark gets 64 × 0.28 = 17.92dp corners.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The letter size takes the raw dp number as sp, so a 64dp mark gets 32sp text; with a
        // larger system font scale the letter grows while the box keeps its size.
        Text("N", color = MaterialTheme.colorScheme.onPrimary, fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Rounded card holding a column. */
@Composable fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        // Children get ColumnScope, so they can use weight or align, and they sit 10dp apart
        // inside a 16dp inset.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable fun FeatureRow(icon: ImageVector, text: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative, so accessibility services
        // read only the text beside it.
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text)
    }
}

/** App icon loaded off the main thread; a plain rounded box until it is there. */
@Composable fun AppIcon(packageName: String, iconOf: (String) -> Bitmap?) {
    // produceState keeps one remembered state and restarts only the loader when packageName
    // changes. The previous bitmap therefore stays on screen until the new one loads, and a null
    // result from the loader leaves the placeholder.
    val bitmap by produceState<Bitmap?>(null, packageName) {
        value = withContext(Dispatchers.IO) { loadAppIconBitmap(iconOf, packageName) }
    }
    val shape = RoundedCornerShape(10.dp)
    // The bitmap is copied into a local because a delegated property cannot be smart-cast to
    // non-null.
    val icon = bitmap
    if (icon == null) {
        Box(Modifier.size(40.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant))
    } else {
        Image(icon.asImageBitmap(), null, Modifier.size(40.dp).clip(shape))
    }
}
