/*
 * Runs a native social sign-in for the provider described by a JSON object and reports the outcome
 * to a Listener as either a token or an error. login picks the provider from the "id" field. Each
 * provider method checks its required fields, initializes that provider's SDK with them, starts
 * the sign-in flow and turns the SDK callback into onSocialToken or onSocialError. Only the Google
 * path creates a nonce and passes it along with the ID token; the other paths pass an empty nonce.
 * The host activity must pass activity results to onActivityResult so the Facebook and PAYCO flows
 * can finish, and call close to cancel a pending Google request.
 */
package kr.co.evdelin.portalpush

import android.app.Activity
import android.content.Intent
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.pridalio.android.paycologin.EnvType
import com.pridalio.android.paycologin.OnLoginListener
import com.pridalio.android.paycologin.PaycoLoginError
import com.pridalio.android.paycologin.PaycoLoginExtraResult
import com.pridalio.android.paycologin.PaycoLoginManager
import com.pridalio.android.paycologin.PaycoLoginManagerConfiguration
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeSocialLoginManager(
  private val activity: Activity,
  private val listener: Listener
) {
  /**
   * provider is the lowercase id that login dispatches on. nonce is non-empty only for google.
   * cancelled is true only when the user backed out, never for configuration or SDK failures.
   */
  interface Listener {
    fun onSocialToken(provider: String, token: String, nonce: String)
    fun onSocialError(provider: String, message: String, cancelled: Boolean)
  }

  /**
   * SupervisorJob keeps one failed Google request from cancelling the scope for later requests.
   * Because the dispatcher is Main, the Google path calls the listener on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Shared by every Facebook login and by onActivityResult. The Facebook result reaches the
   * registered callback only when the activity result is passed through this manager.
   */
  private val facebookCallbackManager = CallbackManager.Factory.create()

  fun login(provider: JSONObject) {
    // optString returns an empty string for a missing id, so that case falls to the else branch
    // and reports with an empty provider.
    when (provider.optString("id")) {
      "kakao" -> loginKakao(provider)
      "naver" -> loginNaver(provider)
      "google" -> loginGoogle(provider)
      "facebook" -> loginFacebook(provider)
      "payco" -> loginPayco(provider)
      else -> listener.onSocialError(provider.optString("id"), "지원하지 않는 네이티브 SNS입니다.", false)
    }
  }

  private fun loginKakao(provider: JSONObject) {
    val nativeKey = provider.optString("nativeAppKey")
    // The key from the web settings must match the key the app was built with.
    if (nativeKey.isBlank() || nativeKey != BuildConfig.KAKAO_NATIVE_APP_KEY) {
      listener.onSocialError("kakao", "웹 설정의 카카오 Native App Key와 앱 빌드 설정이 일치하지 않습니다.", false)
      return
    }

    // The SDK is initialized again on every Kakao login, just before the flow starts.
    KakaoSdk.init(activity.applicationContext, nativeKey)
    // Handles account login. A token yields its access token and a user cancel is reported as
    // cancelled. Any other outcome reports a generic failure, including a null token arriving with
    // a null error.
    val callback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
      when {
        token != null -> listener.onSocialToken("kakao", token.accessToken, "")
        error is ClientError && error.reason == ClientErrorCause.Cancelled ->
          listener.onSocialError("kakao", "카카오 로그인을 취소했습니다.", true)
        else ->
          listener.onSocialError("kakao", "카카오 로그인에 실패했습니다.", false)
      }
    }

    // KakaoTalk login is tried first when it is available. A cancel there ends the flow without
    // trying account login.
    if (UserApiClient.instance.isKakaoTalkLoginAvailable(activity)) {
      UserApiClient.instance.loginWithKakaoTalk(activity) { token, error ->
        when {
          token != null -> listener.onSocialToken("kakao", token.accessToken, "")
          error is ClientError && error.reason == ClientErrorCause.Cancelled ->
            listener.onSocialError("kakao", "카카오 로그인을 취소했습니다.", true)
          // Fall back to Kakao account login when KakaoTalk login fails.
          else -> UserApiClient.instance.loginWithKakaoAccount(activity, callback = callback)
        }
      }
    } else {
      UserApiClient.instance.loginWithKakaoAccount(activity, callback = callback)
    }
  }

  private fun loginNaver(provider: JSONObject) {
    val clientId = provider.optString("clientId")
    val clientSecret = provider.optString("clientSecret")
    if (clientId.isBlank() || clientSecret.isBlank()) {
      listener.onSocialError("naver", "네이버 Client ID와 Client Secret을 확인해 주세요.", false)
      return
    }

    // The app label is used only when the JSON has no appName field.
    val appName = provider.optString("appName", activity.getString(R.string.app_name))
    NaverIdLoginSDK.initialize(activity.applicationContext, clientId, clientSecret, appName)
    NaverIdLoginSDK.authenticate(activity, object : OAuthLoginCallback {
      override fun onSuccess() {
        // A success that leaves no stored token is still reported as an error, never as an empty
        // token.
        val accessToken = NaverIdLoginSDK.getAccessToken().orEmpty()
        if (accessToken.isBlank()) {
          listener.onSocialError("naver", "네이버 인증 토큰을 받지 못했습니다.", false)
        } else {
          listener.onSocialToken("naver", accessToken, "")
        }
      }

      // Failure and error are reported alike, as not cancelled, using the SDK message unless it is
      // blank. The httpStatus and errorCode values are dropped.
      override fun onFailure(httpStatus: Int, message: String) {
        listener.onSocialError("naver", message.ifBlank { "네이버 로그인에 실패했습니다." }, false)
      }

      override fun onError(errorCode: Int, message: String) {
        listener.onSocialError("naver", message.ifBlank { "네이버 로그인에 실패했습니다." }, false)
      }
    })
  }

  private fun loginGoogle(provider: JSONObject) {
    val serverClientId = provider.optString("serverClientId")
    if (serverClientId.isBlank()) {
      listener.onSocialError("google", "Google 서버 클라이언트 ID를 확인해 주세요.", false)
      return
    }

    // A fresh nonce is bound into each request and also handed to the listener, so the receiver
    // can compare it with the nonce claim in the returned ID token.
    val nonce = createNonce()
    val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(serverClientId)
      .setNonce(nonce)
      .build()
    val request = GetCredentialRequest.Builder()
      .addCredentialOption(signInWithGoogleOption)
      .build()

    // getCredential suspends while the account picker is shown, so the request runs inside scope
    // and close can cancel it.
    scope.launch {
      try {
        val credentialManager = CredentialManager.create(activity)
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential
        // Only these two custom credential types are parsed. Any other result is reported as an
        // unrecognized format rather than thrown.
        val acceptedTypes = setOf(
          "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
          "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
        )
        if (credential is CustomCredential && credential.type in acceptedTypes) {
          val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
          listener.onSocialToken("google", googleCredential.idToken, nonce)
        } else {
          listener.onSocialError("google", "Google 로그인 응답 형식을 확인하지 못했습니다.", false)
        }
      } catch (error: CancellationException) {
        // close() cancelled the request: it stops without a report.
        throw error
      } catch (error: Exception) {
        // Every other exception is reported as not cancelled, using its message when it has one.
        listener.onSocialError("google", error.message ?: "Google 로그인에 실패했습니다.", false)
      }
    }
  }

  private fun loginFacebook(provider: JSONObject) {
    val appId = provider.optString("appId")
    val clientToken = provider.optString("clientToken")
    if (appId.isBlank() || clientToken.isBlank()) {
      listener.onSocialError("facebook", "Facebook App ID와 Client Token을 확인해 주세요.", false)
      return
    }
    // The values from the web settings must match the ones the app was built with.
    if (appId != BuildConfig.FACEBOOK_APP_ID || clientToken != BuildConfig.FACEBOOK_CLIENT_TOKEN) {
      listener.onSocialError("facebook", "웹 설정의 Facebook App ID·Client Token과 앱 빌드 설정이 일치하지 않습니다.", false)
      return
    }

    // The SDK is configured with the checked values before LoginManager is used.
    FacebookSdk.setApplicationId(appId)
    FacebookSdk.setClientToken(clientToken)
    FacebookSdk.fullyInitialize()

    LoginManager.getInstance().apply {
      registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
          listener.onSocialToken("facebook", loginResult.accessToken.token, "")
        }

        override fun onCancel() {
          listener.onSocialError("facebook", "Facebook 로그인을 취소했습니다.", true)
        }

        override fun onError(error: FacebookException) {
          listener.onSocialError("facebook", error.message ?: "Facebook 로그인에 실패했습니다.", false)
        }
      })
      // Asks for the public_profile and email read permissions. The listener receives the token
      // string of the resulting access token.
      logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }
  }

  private fun loginPayco(provider: JSONObject) {
    val clientId = provider.optString("clientId")
    val clientSecret = provider.optString("clientSecret")
    if (clientId.isBlank() || clientSecret.isBlank()) {
      listener.onSocialError("payco", "PAYCO Client ID와 Client Secret을 확인해 주세요.", false)
      return
    }

    // The service provider code, the real environment and debug off are fixed here. Only the
    // client id, the secret and the app name come from the JSON.
    val configuration = PaycoLoginManagerConfiguration.Builder()
      .setServiceProviderCode("FRIENDS")
      .setClientId(clientId)
      .setClientSecret(clientSecret)
      .setAppName(provider.optString("appName", activity.getString(R.string.app_name)))
      .setEnvType(EnvType.REAL)
      .setDebug(false)
      .build()
    PaycoLoginManager.getInstance().apply {
      // Initialized on each PAYCO login. After that, onActivityResult starts passing results to
      // this manager.
      init(activity.applicationContext, configuration)
      login(activity, object : OnLoginListener {
        override fun onLogin(result: PaycoLoginExtraResult) {
          // orEmpty turns a null token into a blank one, so a login without a token reports an
          // error.
          val accessToken = result.getAccessToken().orEmpty()
          if (accessToken.isBlank()) {
            listener.onSocialError("payco", "PAYCO 인증 토큰을 받지 못했습니다.", false)
          } else {
            listener.onSocialToken("payco", accessToken, "")
          }
        }

        override fun onCancel() {
          listener.onSocialError("payco", "PAYCO 로그인을 취소했습니다.", true)
        }

        override fun onFail(error: PaycoLoginError) {
          // Prefers the display message, then the raw error message, then a generic text.
          val message = error.getDisplayMessage()
            ?: error.getErrorMessage()
            ?: "PAYCO 로그인에 실패했습니다."
          listener.onSocialError("payco", message, false)
        }
      })
    }
  }

  /**
   * Both checks are evaluated before they are combined, so Facebook always sees the result. PAYCO
   * sees it only after its manager has been initialized by a PAYCO login. Returns true when either
   * one handled it.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    val facebookHandled = facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    val paycoManager = PaycoLoginManager.getInstance()
    val paycoHandled = paycoManager.isInitialized()
      && paycoManager.onActivityResult(activity, requestCode, resultCode, data)
    return facebookHandled || paycoHandled
  }

  /**
   * Cancels a Google request that is in flight. Later launches in the cancelled scope never run
   * their body, so Google login stops working after close, while the other providers do not use
   * scope.
   */
  fun close() {
    scope.cancel()
  }

  /**
   * Hex-encodes 24 random bytes as two lowercase digits each, giving a 48-character string. For
   * example, the byte -1 formats as "ff" because %x treats a negative Byte as unsigned 8-bit.
   */
  private fun createNonce(): String {
    val bytes = ByteArray(24)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { byte -> "%02x".format(byte) }
  }
}
