/*
 * Exposes startLogin of a bound AppViewModel as a function with arity 0.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingStartLogin(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "startLogin", "startLogin()V", 0), Function0<Any?> {
    /**
     * Casts the receiver on each call, then starts the login through the view model.
     */
    override fun invoke() {
        (receiver as AppViewModel).startLogin()
    }
}
