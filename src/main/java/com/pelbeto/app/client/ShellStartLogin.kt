/*
 * Binds startLogin of an AppViewModel receiver into a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellStartLogin(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "startLogin", "startLogin()V", 0), Function0<Any?> {
    /**
     * Each call casts the receiver and starts the login again.
     */
    override fun invoke() {
        (receiver as AppViewModel).startLogin()
    }
}
