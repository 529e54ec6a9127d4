/*
 * A contract for holding an access token and a refresh token, either possibly null.
 */
package com.pelbeto.app.client.data

interface TokenStore {
  var accessToken: String?

  var refreshToken: String?
}
