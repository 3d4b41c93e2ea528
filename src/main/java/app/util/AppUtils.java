/*
 * Static helpers used across the screens; the only shared state they touch is the private
 * preference file and AppConfig's static fields. The preference readers return or keep a default
 * when a key is missing. The permission helpers take the same permission array that was requested.
 * The animation helpers drive a LinearViewParams by property name, and the connectivity dialog
 * reports the user's choice through a LifecycleListener.
 */
package app.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: permissions, locale, stored settings, team colour, panel
 * animations and the no-connection dialog.
 */
public class AppUtils {

    /**
     * Other screens open the same file by repeating this literal, so the two strings must stay
     * equal or those screens read a different file.
     */
    private static final String PREFERENCE_FILE = "com.dalmevik.candidate.PREFERENCE_FILE_KEY";

    // youtube.com/watch?v=ID (also with other parameters before v=), youtu.be/ID, youtube.com/embed/ID
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube\\.com/watch\\?(?:[^#]*&)?v=|youtu\\.be/|youtube\\.com/embed/)([A-Za-z0-9_-]+)");

    /**
     * An empty array returns true, since nothing is missing; the first permission that is not
     * granted ends the loop.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * An empty result means the request was interrupted, so it does not count as granted.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * False when no permission needs a rationale any more, i.e. the user chose not to be asked
     * again and only the system settings can grant it.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // An empty array returns false; the loop returns true as soon as one permission still has
        // a rationale to show.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;
        }
        return false;
    }

    /**
     * The interview team's language as stored in the preferences, or null when none is stored.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString("language", null);
    }

    /**
     * Applies a language code such as "es" or "pt-BR" to the context's resources. A null language
     * changes nothing.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(String language, Context context) {
        if (language == null)
            return;

        // Underscores become hyphens, so a stored "pt_BR" parses the same as the tag "pt-BR".
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        // This also changes the JVM-wide default locale, so formatting outside these resources
        // follows the language too.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // The change is made on a copy, then applied through updateConfiguration, which affects
        // only this context's resources.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Restores the environment chosen by MainCandidateActivity.setEnvironment, which a background
     * request may need after the process was restarted. Values not stored are kept.
     */
    public static void cachePreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Each getString falls back to the field's current value, so a missing key leaves
        // AppConfig unchanged; SupportActivity calls this before it reads AppConfig.apiDomain.
        AppConfig.baseUrl = prefs.getString("environment_preference", AppConfig.baseUrl);
        AppConfig.apiDomain = prefs.getString("jsonauth_preference", AppConfig.apiDomain);
    }

    /**
     * The video id of a YouTube link, or "" for anything else (including null).
     */
    public static String extractYoutubeId(String url) {
        if (url == null)
            return "";

        Matcher matcher = YOUTUBE_ID.matcher(url);
        // find() searches the whole text, so a scheme or www prefix is accepted, and the id ends
        // at the first character outside [A-Za-z0-9_-], such as '?', '&' or '#'.
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Colours the status bar and, once the content is set, the root_layout with the stored team
     * colour (hex digits without '#'). Nothing happens when no valid colour is stored.
     */
    public static void applyTeamColor(Activity activity) {
        String teamColor = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString("team_color", null);
        if (teamColor == null || teamColor.isEmpty())
            return;

        int color;
        try {
            // After the '#', parseColor accepts only six hex digits (opaque) or eight (alpha
            // first); any other value throws, and the method returns before the window is touched.
            color = Color.parseColor("#" + teamColor);
        } catch (IllegalArgumentException e) {
            return;
        }

        // The status bar is coloured even when the root layout does not exist yet.
        activity.getWindow().setStatusBarColor(color);

        // peekDecorView is null before setContentView; looking the view up then would create the
        // window decor too early.
        View decor = activity.getWindow().peekDecorView();
        if (decor != null) {
            View rootLayout = decor.findViewById(R.id.root_layout);
            // A layout with no view of id root_layout gets only the status bar colour.
            if (rootLayout != null)
                rootLayout.setBackgroundColor(color);
        }
    }

    public static void setWeight(View view, float weight) {
        // Each call wraps the view anew; the view must carry LinearLayout.LayoutParams, or the
        // cast inside LinearViewParams fails.
        new LinearViewParams(view).setWeight(weight);
    }

    public static void setHeight(View view, int height) {
        new LinearViewParams(view).setHeight(height);
    }

    /**
     * Animates the child's layout weight from its current value; listener may be null.
     */
    public static void animateWeight(float weight, LinearViewParams params, Animator.AnimatorListener listener) {
        // ObjectAnimator finds setWeight(float) on params through the name "weight", so renaming
        // that setter breaks the animation; the duration is ObjectAnimator's default.
        ObjectAnimator animator = ObjectAnimator.ofFloat(params, "weight", params.getWeight(), weight);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    /**
     * Animates the child's height in pixels from its current height; listener may be null.
     */
    public static void animateHeight(int height, LinearViewParams params, Animator.AnimatorListener listener) {
        // The same holds for "height" and setHeight(int); every frame writes the layout params, so
        // the child is laid out again on each frame.
        ObjectAnimator animator = ObjectAnimator.ofInt(params, "height", params.getHeight(), height);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    /**
     * Says there is no connection. "Try again" calls listener.onStart() (the caller retries or
     * opens the Wi-Fi settings), "Cancel" calls listener.onFinish(). When cancelable is true the
     * dialog can also be dismissed with back, which calls neither.
     */
    public static void showConnectivityDialog(Activity activity, boolean cancelable, final LifecycleListener listener) {
        // listener must not be null, because both buttons call it; either button also closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.download_connectivity_title);
        builder.setMessage(R.string.download_connectivity_detail);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.activity_error_uploading_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onStart();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onFinish();
            }
        });
        builder.show();
    }
}
