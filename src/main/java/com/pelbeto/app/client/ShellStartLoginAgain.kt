/*
 * Binds startLogin of an AppViewModel receiver as a function with arity 0.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellStartLoginAgain(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "startLogin", "startLogin()V", 0), Function0<Any?> {
    /**
     * Calls the same method as ShellStartLogin, through a separate reference class.
     */
    override fun invoke() {
        (receiver as AppViewModel).startLogin()
    }
}
