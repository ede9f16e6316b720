// Stand-in for Google ID's GetSignInWithGoogleOption (com.google.android.libraries.identity.googleid)
// and the Google account provider that answers it: the signed-in account's ID token for the
// server client id, carrying the nonce of the request. stub.StandIn decides the outcome and account.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import stub.StandIn

class GetSignInWithGoogleOption private constructor(
  private val serverClientId: String,
  private val nonce: String?
) : CredentialOption() {

  class Builder(private val serverClientId: String) {
    private var nonce: String? = null

    fun setNonce(nonce: String?): Builder = apply { this.nonce = nonce }

    fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(serverClientId, nonce)
  }

  override fun provide(): Credential =
    when (StandIn.outcome) {
      StandIn.Outcome.SUCCESS -> CustomCredential(
        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL,
        Bundle().apply {
          putString(GoogleIdTokenCredential.ID_TOKEN, StandIn.issueToken("google", nonce))
        }
      )
      StandIn.Outcome.CANCEL -> throw GetCredentialCancellationException("사용자가 Google 로그인을 취소했습니다.")
      else -> throw GetCredentialException("Google 계정 인증에 실패했습니다.")
    }
}
