/*
 * Wraps boot on a bound AppViewModel receiver as a function that takes no arguments.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingBoot(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "boot", "boot()V", 0), Function0<Any?> {
    /**
     * Each call runs boot again on the same stored receiver.
     */
    override fun invoke() {
        (receiver as AppViewModel).boot()
    }
}
