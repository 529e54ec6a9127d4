/*
 * Binds toggleConnection of an AppViewModel receiver as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellToggleConnection(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "toggleConnection", "toggleConnection()V", 0), Function0<Any?> {
    /**
     * Casts the receiver on each call and hands control to the view model's toggleConnection.
     */
    override fun invoke() {
        (receiver as AppViewModel).toggleConnection()
    }
}
