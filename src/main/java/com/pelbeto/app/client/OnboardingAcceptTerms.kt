/*
 * Wraps acceptTerms on a bound AppViewModel receiver as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingAcceptTerms(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "acceptTerms", "acceptTerms()V", 0), Function0<Any?> {
    /**
     * The cast throws ClassCastException unless the receiver is an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).acceptTerms()
    }
}
