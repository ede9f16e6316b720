// Stand-in for the Kakao SDK's UserApiClient (com.kakao.sdk.user): login through the KakaoTalk
// app (when it is installed) or through the Kakao account page. The answer comes through the
// callback on the main looper; stub.StandIn decides it (token, cancel or failure) and the account.
package com.kakao.sdk.user

import android.content.Context
import android.content.pm.PackageManager
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import stub.StandIn

class UserApiClient private constructor() {

  fun isKakaoTalkLoginAvailable(context: Context): Boolean =
    try {
      context.packageManager.getPackageInfo(KAKAO_TALK_PACKAGE, 0)
      true
    } catch (error: PackageManager.NameNotFoundException) {
      false
    }

  fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
    if (!isKakaoTalkLoginAvailable(context)) {
      StandIn.post { callback(null, ClientError(ClientErrorCause.Unknown, "카카오톡이 설치되어 있지 않습니다.")) }
      return
    }
    login(callback)
  }

  fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
    login(callback)
  }

  private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
    checkNotNull(KakaoSdk.appKey) { "KakaoSdk.init must be called before login." }
    StandIn.post {
      when (StandIn.outcome) {
        StandIn.Outcome.SUCCESS -> callback(OAuthToken(StandIn.issueToken("kakao", null)), null)
        StandIn.Outcome.CANCEL ->
          callback(null, ClientError(ClientErrorCause.Cancelled, "사용자가 로그인을 취소했습니다."))
        else -> callback(null, ClientError(ClientErrorCause.Unknown, "카카오 인증 서버 오류"))
      }
    }
  }

  companion object {
    private const val KAKAO_TALK_PACKAGE = "com.kakao.talk"

    val instance: UserApiClient by lazy { UserApiClient() }
  }
}
