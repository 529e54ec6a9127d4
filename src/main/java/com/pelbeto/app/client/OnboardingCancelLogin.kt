/*
 * Exposes cancelLogin of a bound AppViewModel as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingCancelLogin(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "cancelLogin", "cancelLogin()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on every call, and anything but an AppViewModel throws
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as AppViewModel).cancelLogin()
    }
}
