/*
 * Binds updatePrefs of an AppViewModel as a one-argument function whose argument is itself a
 * mapping from the current ClientPrefs to new ClientPrefs.
 */
package com.pelbeto.app.client

import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellUpdatePrefs(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "updatePrefs", "updatePrefs(Lkotlin/jvm/functions/Function1;)V", 0), Function1<(ClientPrefs) -> ClientPrefs, Any?> {
    /**
     * The update lambda is passed through as it is, and this class never calls it itself.
     */
    override fun invoke(update: (ClientPrefs) -> ClientPrefs) {
        (receiver as AppViewModel).updatePrefs(update)
    }
}
