/*
 * Wraps Android's finishAffinity on a bound AppActivity, which closes this activity and those
 * below it with the same affinity.
 */
package com.pelbeto.app.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnboardingFinishAffinity(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, AppActivity::class.java, "finishAffinity", "finishAffinity()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as AppActivity).finishAffinity()
    }
}
