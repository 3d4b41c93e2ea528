/*
 * Base for Robolectric tests of the app process. Before each test it creates the manifest's
 * content providers, and after each it clears Firebase's app instances so the next test can set
 * them up again.
 */
package com.dalmevik.candidate;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as Android starts it: its process, with the manifest's providers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startProcess() throws Exception {
		AppDriver.startProviders();
	}

	@After
	public void endProcess() {
		FirebaseApp.clearInstancesForTest();
	}
}
