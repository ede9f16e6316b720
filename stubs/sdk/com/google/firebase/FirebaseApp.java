// Stand-in for Firebase's FirebaseApp (com.google.firebase): the default app, made by
// initializeApp from the app's context. The project id is the app's `project_id` string resource
// where it has one (as the Google services build step writes it), else the application's package.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** The default app; made again only for another application (a new run of the app). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != application) {
            int resource = application.getResources()
                    .getIdentifier("project_id", "string", application.getPackageName());
            String projectId = resource != 0
                    ? application.getString(resource)
                    : application.getPackageName();
            defaultApp = new FirebaseApp(application, new FirebaseOptions(projectId));
        }
        return defaultApp;
    }

    /** The default app; initializeApp must have run, as with the real one. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
