/*
 * Index-based key function that applies key to items[index]; an out-of-range index throws.
 */
package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.InstalledApp

class AppsItemKey(
    private val key: (InstalledApp) -> Any,
    private val items: List<InstalledApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
