package com.pelbeto.app.client.data

/** Access token kept in memory; refresh token persisted in the vault. */
class VaultTokenStore(private val vault: SecureVault) : TokenStore {
  override var accessToken: String? = null

  /**
   * Every get and set goes straight to the vault; no copy is cached here.
   */
  override var refreshToken: String?
    get() = vault.read(REFRESH)
    set(value) = vault.write(REFRESH, value)

  private companion object {
    const val REFRESH = "refresh_token"
  }
}
