// Stand-in for androidx.credentials CredentialOption: one kind of credential a request asks for.
// In the stand-in each option's own provider answers it (provide), on the main looper.
package androidx.credentials

abstract class CredentialOption {
  internal abstract fun provide(): Credential
}
