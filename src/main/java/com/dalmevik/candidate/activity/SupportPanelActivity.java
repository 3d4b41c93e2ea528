/*
 * Swaps an activity's main content for a support panel hosting a SupportFragment, with animated
 * transitions in both directions. Subclasses must call setupPanels first, since
 * openSupportFragment, removeSupportFragment and onBackPressed use the stored containers and
 * animators. An actionBarHeight of -1 selects weight mode, which shifts layout weights between
 * title, main and panel. Any other value selects height mode, which collapses and restores the
 * title bar's height. supportOpen together with a non-null supportFragment decides whether Back
 * closes the panel or goes to the normal activity Back handling.
 */
package com.dalmevik.candidate.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.LinearViewParams;

import com.dalmevik.candidate.R;

public class SupportPanelActivity extends FragmentActivity {

    private ViewGroup titleLayout, mainContainer, panelContainer;
    /**
     * -1 means weight mode; any other value is the title bar height in pixels that height mode
     * restores.
     */
    private int actionBarHeight;
    private SupportFragment supportFragment;
    /**
     * Set true when the panel opens and false as soon as closing starts; subclasses can also
     * change it through setSupportOpen.
     */
    private boolean supportOpen;

    /**
     * Created in setupPanels and null until it runs.
     */
    protected LinearViewParams titleAnimator, mainAnimator, panelAnimator;

    protected void setupPanels(final ViewGroup titleLayout, final ViewGroup mainContainer,
                               final ViewGroup panelContainer, int actionBarHeight) {
        this.titleLayout = titleLayout;
        this.mainContainer = mainContainer;
        this.panelContainer = panelContainer;
        this.actionBarHeight = actionBarHeight;

        titleAnimator = new LinearViewParams(titleLayout);
        mainAnimator = new LinearViewParams(this.mainContainer);
        panelAnimator = new LinearViewParams(this.panelContainer);
    }

    public void applyIconColors(ImageView supportImage, ImageView backImage ) {
        String teamColor = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getString("team_color", null);

        if(teamColor!= null){
            // Color.parseColor throws IllegalArgumentException if the stored value is not a hex
            // colour after the added "#".
            double luma = androidx.core.graphics.ColorUtils.calculateLuminance(Color.parseColor("#" + teamColor));

            // A dark team colour gets the plain icons and a light one gets the dark variants; for
            // example, "000000" has luminance 0 and selects icn_help.
            if( luma < 0.5) {
                supportImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.icn_help));
                if(backImage != null)
                    backImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.icn_back));
            }
            else {
                supportImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.icn_help_dark));
                if(backImage != null)
                    backImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.icn_back_dark));
            }
        }

        // The click listener is attached even when no team colour is stored, in which case the
        // layout's own drawables stay.
        supportImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSupportFragment();
            }
        });
    }

    public void setSupportOpen(boolean open){
        this.supportOpen = open;
    }

    public int getActionBarHeight(){
        return actionBarHeight;
    }

    protected void removeSupportFragment(){
        panelContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);

        // commitAllowingStateLoss lets this run from an animation callback after the state is
        // saved, where a plain commit would throw.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(supportFragment);
        transaction.commitAllowingStateLoss();
        // Clearing the reference makes the next Back press go to the normal Back handling.
        supportFragment = null;
    }

    public boolean isSupportOpen(){
        return supportOpen;
    }

    protected void openSupportFragment() {
        //Load fragment
        supportOpen = true;
        // Each opening creates and adds a new fragment under the tag "supportFragment".
        supportFragment = new SupportFragment();
        if (actionBarHeight == -1) {
            // Weight mode grows main to 1 and shrinks the title to 0; only when main's animation
            // ends is it hidden and the panel shown.
            AppUtils.animateWeight(1f, mainAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    panelContainer.setVisibility(View.VISIBLE);
                    mainContainer.setVisibility(View.GONE);
                    AppUtils.setWeight(titleLayout, 0f);
                }
            });

            AppUtils.animateWeight(0f, titleAnimator, null);
            AppUtils.setWeight(panelContainer, 1f);

        } else {
            // Height mode collapses the title to 0 pixels, then shows the panel and hides main.
            AppUtils.animateHeight(0, titleAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    panelContainer.setVisibility(View.VISIBLE);
                    mainContainer.setVisibility(View.GONE);
                    AppUtils.setHeight(titleLayout, 0);
                }
            });

        }

        // The fragment is added at once, while its container stays hidden until the opening
        // animation ends.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(panelContainer.getId(), supportFragment, "supportFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed(){
        if(supportOpen && supportFragment != null){
            // Cleared before the animation, so a second Back press during it goes to the normal
            // Back handling.
            supportOpen = false;

            if(actionBarHeight == -1){
                // Restores the default split of 0.2 for the title and 0.8 for main, then removes
                // the fragment when the panel's animation ends.
                AppUtils.animateWeight(0.8f, panelAnimator, new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation){
                        super.onAnimationEnd(animation);
                        AppUtils.setWeight(titleLayout, 0.2f);
                        removeSupportFragment();
                    }
                });

                AppUtils.animateWeight(0.2f, titleAnimator, null);
                AppUtils.setWeight(mainContainer, 0.8f);

            } else {
                // Restores the title to actionBarHeight pixels before removing the fragment.
                AppUtils.animateHeight(actionBarHeight, titleAnimator, new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation){
                        super.onAnimationEnd(animation);
                        AppUtils.setHeight(titleLayout, actionBarHeight);
                        removeSupportFragment();
                    }
                });

            }

        } else {
            super.onBackPressed();
        }
    }
}
