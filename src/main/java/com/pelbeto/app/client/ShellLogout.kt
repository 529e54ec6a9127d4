/*
 * Binds logout of an AppViewModel receiver as a function with no parameters.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellLogout(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "logout", "logout()V", 0), Function0<Any?> {
    /**
     * The cast throws unless the receiver is an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).logout()
    }
}
