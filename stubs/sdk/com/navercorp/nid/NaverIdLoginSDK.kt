// Stand-in for the Naver login SDK's NaverIdLoginSDK (com.navercorp.nid): initialize with the
// client's id, secret and name, then authenticate; on success the access token is kept for
// getAccessToken. The callback is called on the main looper; stub.StandIn decides the outcome
// (success, cancel reported as onFailure, failure reported as onError) and the account.
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.OAuthLoginCallback
import stub.StandIn

object NaverIdLoginSDK {
  private var clientId: String? = null
  private var accessToken: String? = null

  fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
    this.clientId = clientId
  }

  fun authenticate(context: Context, callback: OAuthLoginCallback) {
    checkNotNull(clientId) { "NaverIdLoginSDK.initialize must be called before authenticate." }
    accessToken = null
    StandIn.post {
      when (StandIn.outcome) {
        StandIn.Outcome.SUCCESS -> {
          accessToken = StandIn.issueToken("naver", null)
          callback.onSuccess()
        }
        StandIn.Outcome.CANCEL -> callback.onFailure(0, "사용자가 네이버 로그인을 취소했습니다.")
        else -> callback.onError(-1, "네이버 인증 서버에 연결하지 못했습니다.")
      }
    }
  }

  fun getAccessToken(): String? = accessToken
}
