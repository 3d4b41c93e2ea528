package com.dalmevik.candidate.activity;

/**
 * Base of InterviewDetailActivity, which uses the support panel of SupportPanelActivity.
 */
public class BaseActivity extends SupportPanelActivity {
}
