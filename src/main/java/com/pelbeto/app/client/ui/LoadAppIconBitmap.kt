/*
 * Suspend wrapper that returns iconOf(packageName) unchanged, including null.
 */
package com.pelbeto.app.client.ui

import android.graphics.Bitmap

internal suspend fun loadAppIconBitmap(
    iconOf: (String) -> Bitmap?,
    packageName: String,
): Bitmap? = iconOf(packageName)
