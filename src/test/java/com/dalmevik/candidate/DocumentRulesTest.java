/*
 * Checks how the model classes read and write JSON. Attachment is parsed with Gson from the
 * server's document shape and written back with toJson, and LinkedInProfile's toJson is checked
 * for its key name. UploadForm is built from an object with an href and an inputs object, and the
 * test fixes which missing key makes it throw.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import app.model.Attachment;
import app.model.LinkedInProfile;
import app.model.UploadForm;

/** The JSON of documents, the LinkedIn profile and the answer upload form. */
public class DocumentRulesTest extends AppTest {

	@Test
	public void attachmentsFromTheServerAndTheJsonTheAppSends() throws Exception {
		Gson gson = new Gson();
		String held = "{\"id\":\"doc-3\",\"filename\":\"cv.pdf\",\"type\":\"pdf\",\"size\":%s,\"location\":\"https://h/document-uploads/t\","
				+ "\"source\":{\"href\":\"https://h/documents/doc-3\"}}";
		// The server may send size as a JSON number or as a quoted string; both must parse, and
		// toJson writes the value back as the string "2048" in either case.
		for (String size : new String[] {"2048", "\"2048\""}) {
			Attachment attachment = gson.fromJson(String.format(held, size), Attachment.class);
			assertEquals("cv.pdf", attachment.getFilename());
			assertEquals("https://h/documents/doc-3", attachment.getSource().getHref());
			assertEquals("2048", new JSONObject(attachment.toJson()).get("size"));
		}
		// An attachment built by the app keeps quotes and accented letters in its filename through
		// toJson. Its int size 12 is written as the string "12", and its null location is written
		// as JSON null.
		JSONObject picked = new JSONObject(new Attachment("Lettre d'été \"v2\".docx", "docx", 12, null).toJson());
		assertEquals("12", picked.get("size"));
		assertEquals("Lettre d'été \"v2\".docx", picked.get("filename"));
		assertTrue(picked.isNull("location"));
		assertEquals("https://www.linkedin.com/in/ada", new JSONObject(new LinkedInProfile("https://www.linkedin.com/in/ada").toJson())
				.getString("linked_in_profile_url"));
	}

	@Test
	public void uploadFormNeedsHrefAndInputs() throws Exception {
		UploadForm form = new UploadForm(new JSONObject("{\"href\":\"https://h/s3-upload\",\"inputs\":{\"key\":\"answers/a-1.mp4\",\"policy\":\"cG9s\"}}"));
		assertEquals("https://h/s3-upload", form.getUploadUrl());
		assertEquals("answers/a-1.mp4", form.getUploadKey());
		// getFields returns every entry of inputs as a map, including the key entry that
		// getUploadKey also returns.
		assertEquals(Map.of("key", "answers/a-1.mp4", "policy", "cG9s"), form.getFields());
		// If either href or inputs is missing, the constructor throws JSONException.
		assertThrows(JSONException.class, () -> new UploadForm(new JSONObject("{\"href\":\"https://h/s3-upload\"}")));
		assertThrows(JSONException.class, () -> new UploadForm(new JSONObject("{\"inputs\":{}}")));
	}
}
