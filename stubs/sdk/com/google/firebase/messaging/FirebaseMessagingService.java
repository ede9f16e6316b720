// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging):
// the Service an app extends to hear of new tokens and incoming messages. The stand-in push
// service finds the app's service through its com.google.firebase.MESSAGING_EVENT intent filter,
// creates it on the app's context and calls it, as the push service starts it on a device.
// The device harness delivers a push message with deliver(context, new RemoteMessage(data, …)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.function.Consumer;

public class FirebaseMessagingService extends Service {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hands a push message to the app's messaging service, as the push service does. */
    public static void deliver(Context context, RemoteMessage message) {
        dispatch(context, service -> service.onMessageReceived(message));
    }

    static void dispatch(Context context, Consumer<FirebaseMessagingService> event) {
        Context application = context.getApplicationContext();
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(application.getPackageName()), 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("No service handles " + MESSAGING_EVENT);
        }
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        service.attachBaseContext(application);
        service.onCreate();
        try {
            event.accept(service);
        } finally {
            service.onDestroy();
        }
    }
}
