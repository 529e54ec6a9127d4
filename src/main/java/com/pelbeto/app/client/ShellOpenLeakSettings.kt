/*
 * Binds openLeakSettings of an AppViewModel receiver, not the activity, as a function that takes
 * no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellOpenLeakSettings(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "openLeakSettings", "openLeakSettings()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on each call and must be an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).openLeakSettings()
    }
}
