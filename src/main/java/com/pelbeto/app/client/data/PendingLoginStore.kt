package com.pelbeto.app.client.data

/**
 * Persistent stash for a half-finished OAuth-PKCE sign-in: the challenge id and the verifier
 * are kept in the [SecureVault] until they are read back or cleared.
 */
class PendingLoginStore(private val vault: SecureVault) {

    /**
     * The two writes are separate, so an interruption can leave only the challenge stored.
     */
    fun save(challengeId: String, verifier: String) {
        vault.write(CHALLENGE, challengeId)
        vault.write(VERIFIER, verifier)
    }

    fun read(): Pair<String, String>? {
        // A half-written pair counts as absent, so read returns null.
        val challenge = vault.read(CHALLENGE) ?: return null
        val verifier = vault.read(VERIFIER) ?: return null
        return challenge to verifier
    }

    fun clear() {
        vault.write(CHALLENGE, null)
        vault.write(VERIFIER, null)
    }

    private companion object {
        const val CHALLENGE = "login_challenge"
        const val VERIFIER = "login_verifier"
    }
}
