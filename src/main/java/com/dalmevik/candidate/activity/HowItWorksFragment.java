/*
 * Shows a paged, tabbed walkthrough of an interview, or sends the user to InterviewFlowActivity
 * when the stored "interview_step" preference is 99. onActivityCreated reads the Interview
 * argument and calls setupPager, which loads preferences, may redirect, and otherwise builds a
 * pager of four to six pages. onPause stores -1 if markInterviewOpened ran since setupPager reset
 * the state, and 99 otherwise. onResume reads that value back and redirects on 99, so leaving
 * without marking the interview opened leads into the flow on the next resume.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.model.Interview;
import app.util.InterviewPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.dalmevik.candidate.R;

public class HowItWorksFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ImageView exitButton;
    protected Interview interview;

    private ViewPager pager;
    /**
     * Last value read from the "interview_step" preference; only 99 makes
     * openInterviewFlowIfNeeded start the flow.
     */
    private int interviewStep;
    /**
     * Set to 0 by setupPager and to 1 by markInterviewOpened; onPause turns 1 into a stored -1 and
     * any other value into 99.
     */
    protected int interviewState;
    private int pageCount;

    private boolean hasForms;
    private boolean textOnlyQuestions;

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Storing 99 makes the next onResume, or a later setupPager, redirect to the interview
        // flow.
        editor.putInt("interview_step", interviewState==1?-1:99);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again because another screen's onPause may have written the shared key while this
        // fragment was paused.
        interviewStep = getActivity().getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getInt("interview_step", -1);
        openInterviewFlowIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_works, container, false);

        ViewGroup titleLayout = view.findViewById(R.id.how_TitleLayout);
        tabLayout = view.findViewById(R.id.how_buttons);
        exitButton = view.findViewById(R.id.how_exit);
        TextView title = view.findViewById(R.id.how_txtTitle);
        pager = view.findViewById(R.id.pager);

        return view;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with arguments holding a Parcelable under "interview",
        // which the pager adapter receives.
        interview = getArguments().getParcelable("interview");
        setupPager();
    }

    public void setupPager() {

        this.interviewState = 0;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewStep = sharedPreferences.getInt("interview_step", -1);
        String teamColor = sharedPreferences.getString("team_color","");
        int foregroundColor = sharedPreferences.getInt("foreground_color", 0);
        textOnlyQuestions = sharedPreferences.getBoolean("textOnlyQuestions", false);
        hasForms = sharedPreferences.getBoolean("forms", false);

        // A redirect returns before the adapter, tabs and exit listener are set up.
        if(openInterviewFlowIfNeeded()){
            return;
        }

        // Four base pages, plus one each for text-only questions and forms
        FragmentManager fragmentManager = getChildFragmentManager();
        // For example, text-only questions on and forms off give 5 pages, and both on give 6.
        pageCount = 4;
        if(textOnlyQuestions ){
            pageCount ++;
        }
        if(hasForms){
            pageCount ++;
        }
        InterviewPagerAdapter adapter = new InterviewPagerAdapter(fragmentManager, pageCount, interview);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(this);
        // Passing true makes the tabs rebuild when the adapter's data changes.
        tabLayout.setupWithViewPager(pager, true);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is null once the fragment is detached, so a late click does
                // nothing.
                if (getActivity()!= null){
                    getActivity().onBackPressed();
                }
            }
        });

        // add space between tabs
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            // Each tab view is read from the TabLayout's first child, so the cast needs that child
            // to be a ViewGroup holding one view per tab; only the right margin is set.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            params.setMargins(0, 0, (int)getResources().getDimension(R.dimen.dimen_5), 0);
            tab.requestLayout();
        }

    }

    public void markInterviewOpened(){
        interviewState = 1;
    }
    public boolean openInterviewFlowIfNeeded(){
        // Starts the flow at step 1 without finishing the host, and callers skip their own setup
        // when this returns true.
        if(interviewStep == 99){
            Intent intent = new Intent(getActivity(), InterviewFlowActivity.class);
            intent.putExtra("interview_step", 1);
            this.startActivity(intent);
            return true;
        }
        return false;
    }
}
