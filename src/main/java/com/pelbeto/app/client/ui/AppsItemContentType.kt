/*
 * Turns a per-app content-type function into an index-based one by looking each index up in items;
 * an out-of-range index throws.
 */
package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.InstalledApp

class AppsItemContentType(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
