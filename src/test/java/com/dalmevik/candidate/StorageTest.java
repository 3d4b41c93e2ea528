/*
 * Writes an interview and two questions through the DAOs straight into the app's database, without
 * the server, and reads them back through CandidateManager. The interview part checks fields kept
 * across an insert followed by an update. The question part checks that the next pending question
 * comes back with its draft and start time, and that marking each one completed moves on until
 * none is left.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.storage.InterviewDao;

public class StorageTest extends AppTest {

	/**
	 * Builds a question with a maximum answer time of 60; draft and started become its saved
	 * answer text and timestamp, and the second question passes null and 0 for them.
	 */
	private static InterviewQuestion question(String id, String subtype, String draft, long started) {
		InterviewQuestion question = new InterviewQuestion();
		question.setId(id);
		question.setType("question");
		question.setSubtype(subtype);
		question.setMaxAnswerTime(60);
		question.setAnswerText(draft);
		question.setTimestamp(started);
		return question;
	}

	@Test
	public void interviewAndItsInteractionsRoundTrip() {
		CandidateDatabaseHelper db = new CandidateDatabaseHelper(RuntimeEnvironment.getApplication());
		CandidateManager manager = CandidateManager.getInstance();
		// The apostrophe checks that an id containing a quote survives the queries that store it
		// and look it up.
		String code = "O'NEIL01";
		Interview interview = new Interview();
		interview.setId(code);
		interview.setTitle("Sales lead");
		interview.setOrganizationColor("1A2B3C");
		interview.setInteractions(2);
		interview.setEstimatedDuration(900);
		new InterviewDao().insert(interview, db);
		// Changed only after the insert, so reading back 1 shows that update writes it.
		interview.setInteractionsCompleted(1);
		new InterviewDao().update(interview, db);

		Interview stored = manager.getInterview(code, db);
		assertEquals("Sales lead", stored.getTitle());
		assertEquals("1A2B3C", stored.getOrganizationColor());
		assertEquals(1, stored.getInteractionsCompleted());
		assertEquals(900, stored.getEstimatedDuration());

		new InteractionDao().insertInteraction(question("q1", "text_answer", "draft", 1234L), code, db);
		new InteractionDao().insertInteraction(question("q2", "video_answer", null, 0L), code, db);
		// With both questions pending, q1, inserted first, is expected first.
		InterviewQuestion next = manager.getNextPendingInteraction(code, db);
		assertEquals("q1", next.getId());
		assertEquals("text_answer", next.getSubtype());
		assertEquals("draft", next.getAnswerText());
		assertEquals(1234L, next.getTimestamp());
		manager.markInteractionCompleted(code, "q1", db);
		assertEquals("q2", manager.getNextPendingInteraction(code, db).getId());
		manager.markInteractionCompleted(code, "q2", db);
		// Null, not an exception, once every interaction is completed.
		assertNull(manager.getNextPendingInteraction(code, db));
	}
}
