/*
 * Hosts a HowItWorksFragment that gets the "interview" parcelable from the launching intent as its
 * argument. The fragment is added once under a tag and is found again by that tag when the
 * activity is recreated, so worksFragment is set after onCreate either way. Back, pause and resume
 * are passed on to it.
 */
package com.dalmevik.candidate.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dalmevik.candidate.R;

public class HowWorksActivity extends FragmentActivity {

    private HowItWorksFragment worksFragment;

    @Override
    public void onBackPressed() {
         super.onBackPressed();
        // Runs after the default back handling has already been done.
        worksFragment.markInterviewOpened();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.how_works);

        FrameLayout container = findViewById(R.id.how_works_fragment);
        Bundle arguments = new Bundle();
        // Null when the intent has no such extra; the fragment then receives a null argument.
        Parcelable interview = getIntent().getParcelableExtra("interview");
        arguments.putParcelable("interview", interview);

        // A recreated activity keeps the fragment restored from its saved state.
        worksFragment = (HowItWorksFragment) getSupportFragmentManager().findFragmentByTag("howWorksFragment");
        // The arguments bundle is only used when no restored fragment was found.
        if (worksFragment == null) {
            worksFragment = new HowItWorksFragment();
            worksFragment.setArguments(arguments);

            FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
            fragTrans.add(container.getId(), worksFragment, "howWorksFragment");
            fragTrans.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on onCreate having set worksFragment, by lookup or by creation.
        worksFragment.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        worksFragment.onResume();
    }
}
