/*
 * Exposes skipTrial of a bound AppViewModel as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingSkipTrial(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "skipTrial", "skipTrial()V", 0), Function0<Any?> {
    /**
     * The receiver must be an AppViewModel, or the cast throws.
     */
    override fun invoke() {
        (receiver as AppViewModel).skipTrial()
    }
}
