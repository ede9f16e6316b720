// Stand-in for Google ID's GoogleIdTokenCredential (com.google.android.libraries.identity.googleid):
// reads the ID token out of a Google credential's data.
package com.google.android.libraries.identity.googleid

import android.os.Bundle

class GoogleIdTokenCredential private constructor(val idToken: String) {
  companion object {
    internal const val TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
    internal const val ID_TOKEN = "id_token"

    @JvmStatic
    fun createFrom(data: Bundle): GoogleIdTokenCredential =
      GoogleIdTokenCredential(
        requireNotNull(data.getString(ID_TOKEN)) { "The data holds no Google ID token." }
      )
  }
}
