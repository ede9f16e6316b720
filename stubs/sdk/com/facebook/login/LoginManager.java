// Stand-in for the Facebook SDK's LoginManager (com.facebook.login) and its login screen. The login
// ends as on a device: its screen's result comes back to the activity's onActivityResult (the
// stand-in delivers it through the framework's activity-result dispatch on the main looper), the
// app hands it to the CallbackManager, and the registered callback hears success, cancel or error.
// stub.StandIn decides the outcome and the account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.Collection;

import stub.StandIn;

public final class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final String EXTRA_TOKEN = "com.facebook.login.stand_in.TOKEN";
    private static final String EXTRA_ERROR = "com.facebook.login.stand_in.ERROR";
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The CallbackManager is cast without a check, so one not made by CallbackManager.Factory
     * fails here with a ClassCastException, where the Facebook SDK throws a FacebookException
     * instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    /**
     * The permissions argument is ignored here, while the Facebook SDK asks the user to grant
     * those permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized.");
        }
        StandIn.post(() -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            switch (StandIn.outcome) {
                case SUCCESS:
                    resultCode = Activity.RESULT_OK;
                    data.putExtra(EXTRA_TOKEN, StandIn.issueToken("facebook", null));
                    break;
                case FAIL:
                    data.putExtra(EXTRA_ERROR, "Facebook 인증 서버에 연결하지 못했습니다.");
                    break;
                default:
                    break;
            }
            deliverResult(activity, resultCode, data);
        });
    }

    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        if (activity.isDestroyed()) {
            return;
        }
        try {
            Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, null, LOGIN_REQUEST_CODE, resultCode, data, "facebook login");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
