// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging) and
// its registration with the push service: getToken issues one token per install of the app and
// keeps it in the app's own preferences; a newly issued token is also handed to the app's
// messaging service (onNewToken), as the push service does. The task completes on the main thread.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging.stand_in";
    private static final String TOKEN = "token";
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context application = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FirebaseMessaging(application);
        }
        return instance;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN, "");
            if (token.isEmpty()) {
                byte[] random = new byte[96];
                new SecureRandom().nextBytes(random);
                token = Base64.encodeToString(random,
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                preferences.edit().putString(TOKEN, token).apply();
                String issued = token;
                FirebaseMessagingService.dispatch(context, service -> service.onNewToken(issued));
            }
            task.setResult(token);
        });
        return task;
    }
}
