package com.pelbeto.app.client

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelbeto.app.client.data.ApiClient
import com.pelbeto.app.client.data.InstalledApps
import com.pelbeto.app.client.data.PendingLoginStore
import com.pelbeto.app.client.data.SecureVault
import com.pelbeto.app.client.data.ServiceConnectionEngine
import com.pelbeto.app.client.data.SettingsStore
import com.pelbeto.app.client.data.VaultTokenStore
import com.pelbeto.app.client.ui.AppViewModel

/**
 * Builds the real [AppViewModel]. One [SecureVault] backs both the session tokens and the pending
 * sign-in. The system property `pelbeto.api.url`, when set, replaces the account server's address.
 */
class AppViewModelFactory(private val activity: ComponentActivity) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Read here, not in the constructor: the activity has its application context only once
        // it is attached.
        val context = activity.applicationContext
        val vault = SecureVault(context)
        return AppViewModel(
            api = ApiClient(System.getProperty("pelbeto.api.url", AppActivity.API_URL), VaultTokenStore(vault)),
            settings = SettingsStore(context),
            pendingLogin = PendingLoginStore(vault),
            engine = ServiceConnectionEngine.get(context),
            installedApps = InstalledApps(context),
        ) as T
    }
}
