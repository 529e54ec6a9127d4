/*
 * Wraps startTrial of a bound AppViewModel as a function with no parameters.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingStartTrial(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "startTrial", "startTrial()V", 0), Function0<Any?> {
    /**
     * The cast throws ClassCastException if the receiver is not an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).startTrial()
    }
}
