/*
 * Binds dismissMessage of an AppViewModel receiver into a function with arity 0 and no parameters.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellDismissMessage(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "dismissMessage", "dismissMessage()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on each call, so it must be an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).dismissMessage()
    }
}
