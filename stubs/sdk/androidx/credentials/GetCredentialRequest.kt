// Stand-in for androidx.credentials GetCredentialRequest and its Builder: the options asked for.
package androidx.credentials

/**
 * Unlike the library's request, this stub holds only options, no origin.
 */
class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
  class Builder {
    private val credentialOptions = mutableListOf<CredentialOption>()

    fun addCredentialOption(credentialOption: CredentialOption): Builder = apply {
      credentialOptions.add(credentialOption)
    }

    fun build(): GetCredentialRequest {
      require(credentialOptions.isNotEmpty()) { "At least one credential option is required." }
      return GetCredentialRequest(credentialOptions.toList())
    }
  }
}
