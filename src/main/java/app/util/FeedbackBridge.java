package app.util;

import android.app.Activity;

/**
 * JavaScript bridge of the feedback form, exposed to the page as "Android".
 */
public class FeedbackBridge {

    private final Activity activity;
    private final String interviewCode;
    private String redirectUrl;

    public FeedbackBridge(Activity activity, String interviewCode) {
        this.activity = activity;
        this.interviewCode = interviewCode;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
