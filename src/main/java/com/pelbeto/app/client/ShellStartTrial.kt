/*
 * Binds startTrial of an AppViewModel receiver into a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellStartTrial(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "startTrial", "startTrial()V", 0), Function0<Any?> {
    /**
     * The cast throws ClassCastException for any receiver that is not an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).startTrial()
    }
}
