/*
 * Binds openUrl of an AppViewModel as a one-argument function, matching its String-to-void JVM
 * signature.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellOpenUrl(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "openUrl", "openUrl(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * Hands the url straight to the view model without checking it.
     */
    override fun invoke(url: String) {
        (receiver as AppViewModel).openUrl(url)
    }
}
