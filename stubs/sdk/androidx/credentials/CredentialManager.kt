// Stand-in for androidx.credentials CredentialManager: getCredential suspends until the provider of
// the request's first option answers on the main looper (a credential, or a GetCredentialException
// when the user cancels or the provider fails; stub.StandIn decides).
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.GetCredentialException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import stub.StandIn

interface CredentialManager {
  suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

  companion object {
    @JvmStatic
    fun create(context: Context): CredentialManager = StandInCredentialManager()
  }
}

private class StandInCredentialManager : CredentialManager {
  override suspend fun getCredential(
    context: Context,
    request: GetCredentialRequest
  ): GetCredentialResponse = suspendCancellableCoroutine { continuation ->
    StandIn.post {
      if (!continuation.isActive) {
        return@post
      }
      try {
        continuation.resume(GetCredentialResponse(request.credentialOptions.first().provide()))
      } catch (error: GetCredentialException) {
        continuation.resumeWithException(error)
      }
    }
  }
}
