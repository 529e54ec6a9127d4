package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.InstalledApp
import com.pelbeto.app.client.data.InstalledApps

/** Loads the installed apps; any failure yields an empty list. */
internal fun loadInstalledApps(apps: InstalledApps): List<InstalledApp> =
  runCatching { apps.load() }.getOrElse { emptyList() }
