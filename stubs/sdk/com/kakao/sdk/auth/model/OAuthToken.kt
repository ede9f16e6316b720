// Stand-in for the Kakao SDK's OAuthToken (com.kakao.sdk.auth.model): the token a login hands back.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
