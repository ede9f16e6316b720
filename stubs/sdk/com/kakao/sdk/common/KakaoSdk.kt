// Stand-in for the Kakao SDK's KakaoSdk (com.kakao.sdk.common): init with the app's native app key
// before any login. Controlled through stub.StandIn.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
  internal var appKey: String? = null
    private set

  fun init(context: Context, appKey: String) {
    this.appKey = appKey
  }
}
