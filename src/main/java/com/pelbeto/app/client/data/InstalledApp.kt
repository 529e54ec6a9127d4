/*
 * Immutable pair of package name and label, as built by InstalledApps.load.
 */
package com.pelbeto.app.client.data

data class InstalledApp(val packageName: String, val label: String)
