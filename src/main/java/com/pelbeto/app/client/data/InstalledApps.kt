package com.pelbeto.app.client.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap

/** Enumerates launchable apps and resolves their icons + labels. */
class InstalledApps(private val context: Context) {

    /** Apps that can be launched from a home screen, excluding this one, sorted case-insensitively by label. */
    fun load(): List<InstalledApp> {
        val pm = context.packageManager
        // Only activities in the launcher category match, so packages without a launcher entry are
        // skipped.
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One package can expose several launcher activities, so results are deduplicated per
        // package.
        return pm.queryIntentActivities(probe, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString()) }
            .sortedBy { it.label.lowercase() }
    }

    /** Launcher icon sized to [sizePx], or null when it cannot be loaded. */
    fun icon(packageName: String, sizePx: Int): Bitmap? = runCatching {
        // Any failure, such as a package removed since listing, yields null instead of throwing.
        context.packageManager.getApplicationIcon(packageName).toBitmap(sizePx, sizePx)
    }.getOrNull()
}
