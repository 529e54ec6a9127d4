/*
 * Binds loadApps of an AppViewModel receiver into a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellLoadApps(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "loadApps", "loadApps()V", 0), Function0<Any?> {
    /**
     * Casts the stored receiver and calls loadApps, which returns nothing.
     */
    override fun invoke() {
        (receiver as AppViewModel).loadApps()
    }
}
