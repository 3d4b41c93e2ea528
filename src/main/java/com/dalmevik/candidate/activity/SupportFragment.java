/*
 * Presents a support overlay with entries for contacting support, rating the app, opening the help
 * center and closing. When the activity is created, it tints the toolbar with the stored team
 * color and fills the current year and app version into their string templates. It also registers
 * itself as the one click listener for all four entries, and onClick routes each tap by view id.
 * The root view consumes touches so they do not reach whatever lies behind the overlay.
 */
package com.dalmevik.candidate.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmevik.candidate.R;

import java.util.Calendar;
import java.util.Locale;

public class SupportFragment extends Fragment implements View.OnClickListener {
    private ViewGroup contactUsView;
    private ViewGroup rateAppView;
    private ViewGroup helpCenterView;
    private TextView versionText;
    private TextView copyrightText;
    private ImageView exitButton;
    protected RelativeLayout toolLayout;

    /**
     * Tries the market: URI first so that an installed store app can handle it. When no activity
     * resolves that URI, it falls back to the store's web page over http. Nothing happens while
     * the fragment is detached.
     */
    private void openPlayStore(){
        if(getActivity() != null) {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the activity history once the user leaves
            // it.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.support_fragment, container, false);
        contactUsView = view.findViewById(R.id.support_fragment_contact_us);
        rateAppView = view.findViewById(R.id.support_fragment_rate_app);
        helpCenterView = view.findViewById(R.id.support_fragment_help_center);
        versionText = view.findViewById(R.id.support_fragment_version);
        copyrightText = view.findViewById(R.id.support_fragment_copyright);
        exitButton = view.findViewById(R.id.support_exit);
        toolLayout = view.findViewById(R.id.support_fragment_tool);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // disable click events in all the overlay
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Child views with their own click listeners still get their taps first. Only
                // touches that reach the root unhandled are swallowed here.
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the same preferences file the recording screens read. team_color holds hex
        // digits without the leading #, which is added before parsing. An empty value leaves the
        // layout's own background, and a value Color.parseColor cannot read throws
        // IllegalArgumentException.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String teamColor = sharedPreferences.getString("team_color", "");
        if(teamColor.length() > 0){
            toolLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        String currentYear = String.valueOf(Calendar.getInstance(Locale.US).get(Calendar.YEAR));
        copyrightText.setText(getString(R.string.support_copyright_text).replace("##", currentYear));
        try {
            if (getActivity() != null) {
                // The installed package's versionName replaces ## in the version template. If the
                // lookup throws, the version text keeps whatever the layout set.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionText.setText(getString(R.string.support_version_text).replace("##", pInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        contactUsView.setOnClickListener(this);
        rateAppView.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        helpCenterView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Contact us opens SupportActivity, exit behaves like a back press, rate opens the store,
        // and help center views the link. Any other id does nothing.
        switch (v.getId()) {
            case (R.id.support_fragment_contact_us):
                intent = new Intent(getActivity(), SupportActivity.class);
                startActivity(intent);
                break;
            case (R.id.support_exit):
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case (R.id.support_fragment_rate_app):
                openPlayStore();
                break;
            case (R.id.support_fragment_help_center):
                intent = new Intent(Intent.ACTION_VIEW);
                // The help center address comes from a string resource, so it can vary with
                // resource qualifiers such as locale.
                intent.setData(Uri.parse(getString(R.string.support_help_center_link)));
                startActivity(intent);
                break;
        }
    }
}
