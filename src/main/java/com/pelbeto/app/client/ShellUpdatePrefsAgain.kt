/*
 * Binds updatePrefs of an AppViewModel as a one-argument function that takes a
 * ClientPrefs-to-ClientPrefs transformer.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellUpdatePrefsAgain(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "updatePrefs", "updatePrefs(Lkotlin/jvm/functions/Function1;)V", 0), Function1<(ClientPrefs) -> ClientPrefs, Any?> {
    /**
     * Forwards the transformer to the same view model method as ShellUpdatePrefs, without calling
     * it here.
     */
    override fun invoke(update: (ClientPrefs) -> ClientPrefs) {
        (receiver as AppViewModel).updatePrefs(update)
    }
}
