/*
 * Declares the app's persisted settings store, shared through any Context.
 */
package com.pelbeto.app.client.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate yields one shared instance; a second store on this name would clash.
 */
val Context.settings: DataStore<Preferences> by
    preferencesDataStore(name = "client_settings")
