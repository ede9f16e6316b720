// Stand-in for androidx.credentials GetCredentialException and GetCredentialCancellationException:
// a getCredential call that ends without a credential (failed, or the user backed out).
package androidx.credentials.exceptions

open class GetCredentialException(message: String) : Exception(message)

class GetCredentialCancellationException(message: String) : GetCredentialException(message)
