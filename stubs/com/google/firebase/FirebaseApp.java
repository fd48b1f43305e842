/* Stand-in for Firebase core (not served here): keeps the application context for the other
 * Firebase stand-ins; no Google servers are contacted. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Records the application context; a later call with another application replaces it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null || sDefault.mContext != context.getApplicationContext()) {
            sDefault = new FirebaseApp(context);
        }
        return sDefault;
    }

    /**
     * The default app. When nothing has called initializeApp yet (a service started before any
     * screen), or the process now runs another Application object, it initializes itself from the
     * process's current Application.
     */
    public static synchronized FirebaseApp getInstance() {
        Context current = currentApplication();
        if (current != null && (sDefault == null || sDefault.mContext != current)) {
            sDefault = new FirebaseApp(current);
        }
        if (sDefault == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(context)");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
