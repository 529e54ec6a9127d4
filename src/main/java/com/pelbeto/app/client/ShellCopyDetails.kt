package com.pelbeto.app.client

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the String parameter in the signature match Function1<String, Any?>.
 */
private class ShellCopyDetails(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, AppActivity::class.java, "copyDetails", "copyDetails(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(details: String) {
        (receiver as AppActivity).copyDetails(details)
    }
}
