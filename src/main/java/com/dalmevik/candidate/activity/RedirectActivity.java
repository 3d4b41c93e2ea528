/*
 * Shows a closing screen whose finish button opens the REDIRECT_URL extra in an external viewer.
 * The panel layout and the support panel come from SupportPanelActivity through setupPanels, which
 * receives the action-bar height dimension. Back is honored only while the support panel is open.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.AppUtils;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

public class RedirectActivity extends SupportPanelActivity {

    private ImageView supportIcon;
    private RelativeLayout titleLayout;
    private RelativeLayout contentLayout;
    private FrameLayout fragmentContainer;

    private String redirectUrl;

    protected void openRedirectUrl() {
        if (redirectUrl != null) {
            // ACTION_VIEW lets the system choose an app for the URL; when the extra was absent
            // nothing is opened.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

            // AppConfig.redirectStatus becomes 1 only after a URL was actually handed to a viewer.
            AppConfig.redirectStatus=1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the support panel is open, in which case the default handling
        // applies.
        if(isSupportOpen())
            super.onBackPressed();
    }

    public void onClick(View view) {
        if(view.getId()==R.id.activity_redirect_finish) {
            openRedirectUrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redirect);

        supportIcon=findViewById(R.id.actionbar_support);
        titleLayout = findViewById(R.id.activity_redirect_TitleLayout);
        contentLayout = findViewById(R.id.activity_redirect_layout);
        fragmentContainer = findViewById(R.id.activity_redirect_fragment);

        if(getIntent().getExtras()!=null) {
            redirectUrl = getIntent().getExtras().getString("REDIRECT_URL");
        }

        applyIconColors(supportIcon, null);

        setupPanels(titleLayout, contentLayout, fragmentContainer,
                (int)getResources().getDimension(R.dimen.actionbar_height));

        AppUtils.applyTeamColor(this);
    }
}
