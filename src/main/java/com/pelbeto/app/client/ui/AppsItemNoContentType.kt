/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelbeto.app.client.ui

object AppsItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
