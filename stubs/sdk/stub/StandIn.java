// Stand-in control for the stand-in sign-in SDKs (Kakao, Naver, Google through androidx.credentials,
// Facebook) in stubs/sdk; no real SDK has this class. The device harness (start and tests) sets:
//
//   StandIn.outcome  SUCCESS (default): the sign-in hands back a token as its SDK does;
//                    CANCEL: the user backs out (each SDK reports its own kind of cancellation);
//                    FAIL: the sign-in fails with an error.
//   StandIn.account  the provider account that signs in; null (default) means "demo-<provider>".
//   StandIn.reset()  puts both back (static state outlives a test in the same Robolectric sandbox).
//
// Every sign-in completes asynchronously on the main looper (post), as the real SDKs answer.
//
// TOKEN FORMAT, shared with the stand-in portal server (stubs/server/stub/PortalServer.java):
// each access token (Kakao, Naver, Facebook) or ID token (Google) is
//   <provider>.<base64url without padding of a JSON object>.<random lowercase hex>
// where provider is kakao|naver|google|facebook and the JSON is {"sub":"<account id>"}, plus
// "nonce":"<nonce>" for google, carrying the nonce the app put into its sign-in request.
package stub;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandIn {
    public enum Outcome { SUCCESS, CANCEL, FAIL }

    public static volatile Outcome outcome = Outcome.SUCCESS;
    public static volatile String account;

    private static final SecureRandom RANDOM = new SecureRandom();

    private StandIn() {
    }

    public static void reset() {
        outcome = Outcome.SUCCESS;
        account = null;
    }

    /** A token in the format above for the account now signing in; nonce null for none. */
    public static String issueToken(String provider, String nonce) {
        String subject = account != null ? account : "demo-" + provider;
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", subject);
            if (nonce != null) {
                claims.put("nonce", nonce);
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte value : random) {
            hex.append(String.format("%02x", value));
        }
        return provider + "."
                + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                + "." + hex;
    }

    /** Runs the answer later on the main looper, as the SDKs call back. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
