/*
 * Generates a random PKCE verifier and derives its challenge by hashing that verifier.
 */
package com.pelbeto.app.client.data

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** OAuth-PKCE material: a random verifier and its SHA-256 [challenge], both unpadded base64url. */
object Pkce {

    fun verifier(): String {
        // 48 random bytes encode to exactly 64 base64url characters, so no padding arises.
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        return encode(bytes)
    }

    fun challenge(verifier: String): String {
        // Hashes the verifier's ASCII bytes with SHA-256, as the S256 method expects.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return encode(digest)
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
