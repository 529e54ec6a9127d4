/*
 * Wraps finishOnboarding of a bound AppViewModel as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingFinish(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "finishOnboarding", "finishOnboarding()V", 0), Function0<Any?> {
    /**
     * Casts the stored receiver and calls finishOnboarding, which returns nothing.
     */
    override fun invoke() {
        (receiver as AppViewModel).finishOnboarding()
    }
}
