/*
 * Binds dismissMessage of an AppViewModel receiver as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellDismissMessageAgain(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "dismissMessage", "dismissMessage()V", 0), Function0<Any?> {
    /**
     * Calls the same view model method as ShellDismissMessage, through a separate reference class.
     */
    override fun invoke() {
        (receiver as AppViewModel).dismissMessage()
    }
}
