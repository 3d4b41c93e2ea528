/*
 * Thin static wrappers that pass a breadcrumb message or a caught exception to the Firebase
 * Crashlytics instance.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashLogger {

    public static void logMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
