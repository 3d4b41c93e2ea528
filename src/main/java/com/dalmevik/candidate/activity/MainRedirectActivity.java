/*
 * Hosts a redirect view with a support panel beside it and shifts space between them through
 * layout weights. onClick opens the panel at once by moving all weight to the fragment container
 * and adding a SupportFragment. onBackPressed collapses it with animations and removes the
 * fragment when the collapse ends. supportShown is shared by both, so a reopen during the collapse
 * wins. A dialog built from intent extras appears on creation, and a preference file is cleared on
 * every resume.
 */
package com.dalmevik.candidate.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.LinearViewParams;

import com.dalmevik.candidate.R;

public class MainRedirectActivity extends AppCompatActivity {

    private ViewGroup fragmentContainer;
    private SupportFragment supportFragment;
    private View redirectView;
    private boolean supportShown;
    private LinearViewParams viewAnimator;
    private LinearViewParams fragmentAnimator;

    @Override
    public void onBackPressed() {
        // While the panel is closed, back is consumed and nothing else happens; super is never
        // called.
        if (supportShown) {
            supportShown = false;

            // The fragment being closed is captured here because a reopen before the animation
            // ends replaces supportFragment, and only the old one must be removed.
            final SupportFragment closing = supportFragment;
            AppUtils.animateWeight(0.0f, fragmentAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(closing);
                    // State loss is allowed because the animation may finish after the activity
                    // has saved its state.
                    transaction.commitAllowingStateLoss();
                    // Support was tapped again while the panel collapsed: it grows back.
                    if (supportShown) {
                        AppUtils.animateWeight(1.0f, fragmentAnimator, null);
                        AppUtils.animateWeight(0.0f, viewAnimator, null);
                    }
                }
            });

            AppUtils.animateWeight(1.0f, viewAnimator, null);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.main_redirect_support) {
            supportShown = true;
            supportFragment = new SupportFragment();

            // Weights are set at once on open. Only closing is animated, and the growing back of a
            // panel reopened while it collapses.
            AppUtils.setWeight(redirectView, 0.0f);
            AppUtils.setWeight(fragmentContainer, 1.0f);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(fragmentContainer.getId(), supportFragment, "supportFragment");
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_redirect);

        fragmentContainer = findViewById(R.id.main_redirect_fragment);
        redirectView = findViewById(R.id.main_redirect_view);

        fragmentAnimator = new LinearViewParams(fragmentContainer);
        viewAnimator = new LinearViewParams(redirectView);

        Bundle bundle = getIntent().getExtras();

        // Without extras no dialog appears; with them, TITLE and DETAIL fill it, and its OK button
        // only dismisses it.
        if (bundle != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(bundle.getString("TITLE"));
            builder.setMessage(bundle.getString("DETAIL"));
            builder.setPositiveButton(getString(R.string.begin_iw_detail_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }

        AppUtils.applyTeamColor(this);
    }

    protected void onResume() {
        super.onResume();
        // Clears every entry in the "TEXT" preference file each time this screen returns to the
        // foreground.
        getSharedPreferences("TEXT", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
