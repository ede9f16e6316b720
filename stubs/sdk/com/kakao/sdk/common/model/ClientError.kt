// Stand-in for the Kakao SDK's client-side login error (com.kakao.sdk.common.model ClientError and
// ClientErrorCause): why a login ended without a token.
package com.kakao.sdk.common.model

enum class ClientErrorCause {
  Cancelled,
  Unknown
}

class ClientError(val reason: ClientErrorCause, message: String) : RuntimeException(message)
