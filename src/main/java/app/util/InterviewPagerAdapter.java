/*
 * Supplies walkthrough pages to a view pager. The page count is fixed at construction, and each
 * page is a new fragment whose arguments carry its one-based number and the interview.
 */
package app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model.Interview;

public class InterviewPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    Interview interview;
    final int pageCount;

    public InterviewPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, int count, Interview interview) {
        super(fragmentManager);
        pageCount = count;
        this.interview = interview;
    }

    // Number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // Creates the page fragment for the given position
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new InterviewPageFragment();
        Bundle bundle = new Bundle();
        // Pager positions start at 0 but the fragment's step switches start at 1, so position 0
        // becomes page 1.
        bundle.putInt("current_page", position + 1);
        bundle.putParcelable("interview", interview);
        fragment.setArguments(bundle);

        return fragment;
    }
}
