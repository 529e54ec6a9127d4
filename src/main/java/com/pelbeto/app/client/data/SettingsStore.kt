/*
 * Stores client preferences, legal acceptance, onboarding state and an installation id in a
 * Preferences DataStore, and derives two hashed device identifiers. Preferences are kept as one
 * JSON string: they are read as a Flow and always written whole by savePrefs. The one-shot reads
 * take the first snapshot of the data flow. The device keys are worked out again on every call and
 * are never stored.
 */
package com.pelbeto.app.client.data

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.security.MessageDigest
import java.util.UUID

class SettingsStore(private val context: Context) {
    private companion object {
        val WIDEVINE = UUID(-1301668207276963122L, -6645017420763422227L)
        val PREFS = stringPreferencesKey("client_prefs")
        val ONBOARDING = booleanPreferencesKey("onboarding_done")
        val LEGAL = stringPreferencesKey("legal_accepted")
        val INSTALLATION = stringPreferencesKey("installation_id")
    }

    /**
     * Each DataStore emission is parsed again; a missing key passes null to ClientPrefs.fromJson.
     */
    val prefs: Flow<ClientPrefs> = context.settings.data.map { ClientPrefs.fromJson(it[PREFS]) }

    suspend fun savePrefs(prefs: ClientPrefs) {
        context.settings.edit { it[PREFS] = prefs.toJson() }
    }

    /**
     * Returns true only when the stored version exactly equals the given one, so any new version
     * string requires acceptance again.
     */
    suspend fun legalAccepted(version: String): Boolean = context.settings.data.first()[LEGAL] == version

    suspend fun acceptLegal(version: String) {
        context.settings.edit { it[LEGAL] = version }
    }

    suspend fun onboardingDone(): Boolean = context.settings.data.first()[ONBOARDING] == true

    suspend fun finishOnboarding() {
        context.settings.edit { it[ONBOARDING] = true }
    }

    /**
     * Returns the stored id if there is one; otherwise it stores a new random UUID and returns it.
     */
    suspend fun installationId(): String {
        context.settings.data.first()[INSTALLATION]?.let { return it }
        val generated = UUID.randomUUID().toString()
        context.settings.edit { it[INSTALLATION] = generated }
        return generated
    }

    @SuppressLint("HardwareIds")
    fun deviceKey(): String {
        // A null ANDROID_ID becomes an empty string, so the result is still a 64-character hex
        // digest.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // The prefix keeps this input apart from the hardware key's input; each digest byte
        // becomes two lowercase hex digits.
        return MessageDigest.getInstance("SHA-256")
            .digest("nookat-device:$androidId".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    // Hash of the Widevine device id; empty when DRM is unavailable.
    fun hardwareKey(): String = runCatching {
        val drm = MediaDrm(WIDEVINE)
        try {
            // runCatching catches a failure here or in the MediaDrm constructor, so the method
            // returns "".
            val id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            MessageDigest.getInstance("SHA-256")
                .digest("nookat-hardware:".toByteArray() + id)
                .joinToString("") { "%02x".format(it) }
        } finally {
            // The release runs even when reading the property throws, and runCatching then handles
            // the failure.
            drm.release()
        }
    }.getOrDefault("")
}
