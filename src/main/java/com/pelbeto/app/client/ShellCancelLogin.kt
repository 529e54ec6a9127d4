/*
 * Binds cancelLogin of an AppViewModel receiver into a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellCancelLogin(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "cancelLogin", "cancelLogin()V", 0), Function0<Any?> {
    /**
     * Each call casts the receiver and calls cancelLogin on it.
     */
    override fun invoke() {
        (receiver as AppViewModel).cancelLogin()
    }
}
