/*
 * Lets a candidate attach supporting documents through three file slots and an optional LinkedIn
 * profile URL, then submit them for the interview stored in shared preferences. onCreate styles
 * the screen from preferences, decides which slots show and starts LoadDocumentsTask, which fills
 * linkUrls from the API's link responses and puts documents already on the server into
 * uploadedDocuments and the slots. Picking a file copies it into the cache and prevalidates it
 * with UploadTask, which keeps the returned location header; the result is stored in
 * uploadedDocuments, keyed by file name. Removing a document either sends a DELETE through
 * PrevalidateTask or drops the local entry. SubmitTask posts the profile, uploads each local file
 * to its stored location and calls the submit link, and onPause records whether this step is still
 * pending.
 */
package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.util.ConnectivityChecker;
import app.util.DocumentPrefs;
import app.util.LifecycleListener;
import app.model.Attachment;
import app.model.LinkedInProfile;
import app.net.http.CandidateClient;
import app.net.http.HeaderCapture;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportDocumentsActivity extends SupportPanelActivity
{
    /**
     * Set to true only in SubmitTask.onPostExecute after a successful submit, and read in onPause
     * to choose which step value is saved.
     */
    protected boolean submitted = false;

    /**
     * Keyed by the file's display name, which is also the text shown in the slot's label. It holds
     * both documents parsed from the server and files that passed prevalidation, and SubmitTask
     * walks it to decide what to send.
     */
    HashMap<String, Attachment> uploadedDocuments = new HashMap<>();
    /**
     * Holds the keys DOCUMENTS, PREVALIDATE, SUBMIT and LINKEDIN_PROFILE, written by loadLinks
     * from background threads. A key can be absent when link loading stopped early, or mapped to
     * null when the response had no href.
     */
    HashMap<String, String> linkUrls = new HashMap<>();

    /**
     * Read from preferences and passed with every client request this screen makes.
     */
    protected String interviewId;

    protected RelativeLayout titleLayout;
    protected EditText profileInput;
    protected TextView supportText;
    protected LinearLayout docsContainer, rootLayout, doc1Layout, doc2Layout, doc3Layout;
    protected FrameLayout docsFragment, choose1Layout, choose2Layout, choose3Layout;
    protected TextView titleText, title1Text, title2Text, title3Text;

    protected CardView doc1Card, doc2Card, doc3Card;
    protected TextView doc1FileName, doc2FileName, doc3FileName;
    protected ImageView doc1FileType, doc2FileType, doc3FileType;
    protected ImageView doc1RemoveButton, doc2RemoveButton, doc3RemoveButton;

    protected ImageView actionbarSupportIcon, actionbarBackIcon;
    protected Button submitButton;
    /**
     * A value of 0 picks white title text and 1 picks the dark colour; any other value keeps the
     * colour from the layout.
     */
    protected int foregroundColor;
    /**
     * A hex colour without the leading '#', which onCreate adds before parsing it.
     */
    protected String teamColor;

    protected SubmitTask submitTask;
    /**
     * Assigned only when the stored document list is non-empty, and used here only to count how
     * many slots to show.
     */
    ArrayList<String> selectedDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_documents);

        titleLayout = findViewById(R.id.support_TitleLayout);
        docsContainer = findViewById(R.id.multiple_docs_container);
        docsFragment = findViewById(R.id.multiple_docs_fragment);
        rootLayout = findViewById(R.id.root_layout);

        titleText = findViewById(R.id.multiple_docs_txtTitle);
        actionbarSupportIcon = findViewById(R.id.actionbar_support);
        actionbarBackIcon = findViewById(R.id.actionbar_back);
        submitButton = findViewById(R.id.multiple_docs_submit);
        profileInput = findViewById(R.id.multiple_docs_profile);
        supportText = findViewById(R.id.support_text2);

        doc1Layout = findViewById(R.id.multiple_docs_doc1);
        doc2Layout = findViewById(R.id.multiple_docs_doc2);
        doc3Layout = findViewById(R.id.multiple_docs_doc3);

        title1Text = findViewById(R.id.multiple_docs_title1);
        title2Text = findViewById(R.id.multiple_docs_title2);
        title3Text = findViewById(R.id.multiple_docs_title3);

        choose1Layout = findViewById(R.id.multiple_docs_choose1);
        choose2Layout = findViewById(R.id.multiple_docs_choose2);
        choose3Layout = findViewById(R.id.multiple_docs_choose3);

        doc1Card = findViewById(R.id.multiple_docs_doc1_card);
        doc2Card = findViewById(R.id.multiple_docs_doc2_card);
        doc3Card = findViewById(R.id.multiple_docs_doc3_card);

        doc1FileName = findViewById(R.id.multiple_docs_doc1_file_name);
        doc2FileName = findViewById(R.id.multiple_docs_doc2_file_name);
        doc3FileName = findViewById(R.id.multiple_docs_doc3_file_name);

        doc1FileType = findViewById(R.id.multiple_docs_doc1_file_type);
        doc2FileType = findViewById(R.id.multiple_docs_doc2_file_type);
        doc3FileType = findViewById(R.id.multiple_docs_doc3_file_type);

        doc1RemoveButton = findViewById(R.id.multiple_docs_doc1_file_remove);
        doc2RemoveButton = findViewById(R.id.multiple_docs_doc2_file_remove);
        doc3RemoveButton = findViewById(R.id.multiple_docs_doc3_file_remove);

        SharedPreferences sharedPref = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        teamColor = sharedPref.getString("team_color", "");
        foregroundColor = sharedPref.getInt("foreground_color", 0);
        interviewId = sharedPref.getString("interview", "");

        // An empty or malformed teamColor makes Color.parseColor throw IllegalArgumentException.
        // Because the title colour is set inside the same try, a bad team colour also skips the
        // title colour, and both keep their layout defaults.
        try
        {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            if (foregroundColor == 0)
                titleText.setTextColor(getResources().getColor(R.color.white));
            else if (foregroundColor == 1)
                titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }
        catch (Exception e) { e.printStackTrace(); }

        applyIconColors(actionbarSupportIcon, actionbarBackIcon);
        int height = (int) getResources().getDimension(R.dimen.actionbar_height);
        setupPanels(titleLayout, docsContainer, docsFragment, height);
        AppUtils.applyTeamColor(this);

        DocumentPrefs docPrefs = new DocumentPrefs(sharedPref);
        // With no stored document names, all three slots show with generic titles. Otherwise the
        // names are appended as HTML to the support text and only as many slots show as there are
        // names.
        if (docPrefs.getDocuments().size() == 0)
        {
            showEmptySlots();
            title1Text.setText(getString(R.string.multiple_docs_support_add_docto, 1));
            title2Text.setText(getString(R.string.multiple_docs_support_add_docto, 2));
            title3Text.setText(getString(R.string.multiple_docs_support_add_docto, 3));
        }
        else
        {
            selectedDocuments = docPrefs.getDocuments();

            supportText.setVisibility(View.VISIBLE);
            // On API 24 and above, the flag-taking fromHtml overload is used; older releases only
            // have the single-argument form.
            supportText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(supportText.getText().toString() + "<br />" + docPrefs.getDocumentsHtml(), Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(supportText.getText().toString() + "<br />" + docPrefs.getDocumentsHtml()));

            doc1Layout.setVisibility(View.VISIBLE);
            title1Text.setText(getString(R.string.multiple_docs_support_add_docto, 1));

            // For example, two stored names make slots 1 and 2 visible, while slot 3 keeps
            // whatever visibility the layout gives it.
            if (selectedDocuments.size() >= 2)
            {
                doc2Layout.setVisibility(View.VISIBLE);
                title2Text.setText(getString(R.string.multiple_docs_support_add_docto, 2));

                if (selectedDocuments.size() == 3)
                {
                    doc3Layout.setVisibility(View.VISIBLE);
                    title3Text.setText(getString(R.string.multiple_docs_support_add_docto, 3));
                }
            }
        }

        // The request codes 900, 901 and 902 tie each chooser to its slot; onActivityResult
        // switches on the same three numbers to route the picked file back.
        choose1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile(900);
            }
        });
        choose2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile(901);
            }
        });
        choose3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile(902);
            }
        });
        doc1RemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slot's label text is the key into uploadedDocuments, so the label must still
                // show a stored filename here or requireNonNull throws. When getSourceUrl gives
                // null, the document is dropped locally with no server call and the chooser comes
                // back.
                String url = getSourceUrl(Objects.requireNonNull(uploadedDocuments.get(doc1FileName.getText().toString())));
                if (url != null)
                    deleteRemoteDocument(url, choose1Layout, doc1Card, doc1FileName);
                else
                {
                    removeDocument(doc1FileName);
                    resetSlot(choose1Layout, doc1Card);
                }
            }
        });
        doc2RemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getSourceUrl(Objects.requireNonNull(uploadedDocuments.get(doc2FileName.getText().toString())));
                if (url != null)
                    deleteRemoteDocument(url, choose2Layout, doc2Card, doc2FileName);
                else
                {
                    removeDocument(doc2FileName);
                    resetSlot(choose2Layout, doc2Card);
                }
            }
        });
        doc3RemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getSourceUrl(Objects.requireNonNull(uploadedDocuments.get(doc3FileName.getText().toString())));
                if (url != null)
                    deleteRemoteDocument(url, choose3Layout, doc3Card, doc3FileName);
                else
                {
                    removeDocument(doc3FileName);
                    resetSlot(choose3Layout, doc3Card);
                }
            }
        });
        // Started after the slots and listeners are set up, so its onPostExecute can fill slots
        // that are already bound.
        new LoadDocumentsTask().execute();
    }

    /**
     * Uses the label's current text as the map key, so it has to run before the label is changed
     * or cleared.
     */
    public void removeDocument(TextView fileName)
    {
        uploadedDocuments.remove(fileName.getText().toString());
    }

    private void showEmptySlots()
    {
        doc1Layout.setVisibility(View.VISIBLE);
        doc2Layout.setVisibility(View.VISIBLE);
        doc3Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts any MIME type but asks only for openable content, so importDocument can read the
     * display name and stream the bytes.
     */
    public void pickFile(final int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Returns an Attachment backed by a copy in the cache directory. It returns null when the
     * resolver gives no cursor or the copy fails, and throws when the cursor has no rows.
     */
    private Attachment importDocument(Uri uri)
    {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider offers no
                // display-name column.
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                cursor.close();

                String baseName = FilenameUtils.getBaseName(fileName);
                String extension = FilenameUtils.getExtension(fileName);

                try
                {
                    // The extension is passed as the suffix without a dot. For example, "cv.pdf"
                    // becomes prefix "doc_cv" (a prefix needs three characters) and suffix "pdf",
                    // so the temp name ends in "pdf" with no separating dot.
                    File file = File.createTempFile("doc_" + baseName, extension, getCacheDir());
                    copyUriToFile(uri, file);
                    // The size is taken from the copied file rather than from the provider's
                    // metadata.
                    long length = file.length();

                    return new Attachment(fileName, extension, length, file);
                }
                catch (IOException ioe)
                {
                    Log.e("candidate", ioe.getMessage());
                    return null;
                }
            }
            else
            {
                cursor.close();
                // An empty cursor is treated as an error instead of returning null, so
                // attachDocument receives no result.
                throw new IllegalArgumentException("Couldn't obtain file name");
            }
        }
        // A null cursor gives null, which makes attachDocument do nothing.
        return null;
    }


    /**
     * A non-null source href is the address the remove handlers send a DELETE to. Null means there
     * is no server copy to delete, so the entry is only dropped locally.
     */
    private String getSourceUrl(Attachment attachment)
    {
        if (attachment.getSource() != null)
        {
            return attachment.getSource().getHref();
        }

        return null;
    }

    /**
     * Returns the text after the last dot, so "report.final.pdf" gives "pdf". A name with no dot
     * comes back whole, for example "readme" gives "readme".
     */
    private String getExtension(String fileName)
    {
        String[] splitFileName = fileName.split("\\.");
        return splitFileName[splitFileName.length - 1];
    }

    private void copyUriToFile(Uri uri, File file) throws IOException
    {
        InputStream in = getContentResolver().openInputStream(uri);
        // openInputStream may return null for some providers, so that case is turned into an
        // IOException, which importDocument logs before returning null.
        if (in == null)
            throw new IOException("Unable to obtain input stream from URI");
        FileUtils.copyInputStreamToFile(in, file);
    }

    /**
     * Only switches visibility back to the chooser. The label text and icon stay until the next
     * document overwrites them.
     */
    private void resetSlot(FrameLayout fileChooser, CardView fileInfo)
    {
        fileChooser.setVisibility(View.VISIBLE);
        fileInfo.setVisibility(View.GONE);
    }

    /**
     * The copy into the cache runs on the calling UI thread before the upload task starts.
     * Duplicates are judged by display name, so picking "cv.pdf" again for another slot only shows
     * a snackbar.
     */
    private void attachDocument(FrameLayout fileChooser, CardView fileInfo, TextView fileName, ImageView fileType, Intent resultData)
    {
        Attachment attachment = importDocument(resultData.getData());
        if (attachment != null)
        {
            if (!uploadedDocuments.containsKey(attachment.getFilename()))
                new UploadTask(fileChooser, fileInfo, fileName, fileType).execute(attachment);
            else
                Snackbar.make(docsContainer, "File already selected!", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Prevalidates one picked file in the background and binds the result to the slot views given
     * to the constructor.
     */
    public class UploadTask extends AsyncTask<Attachment, Void, Attachment>
    {
        private ProgressDialog progressDialog;
        protected CandidateClient client = new CandidateClient();
        /**
         * Stays 0 when no request is sent, for example when no prevalidate link could be loaded.
         */
        protected int resultCode;
        private FrameLayout layout;
        private CardView card;
        private TextView label;
        private ImageView icon;

        public UploadTask(FrameLayout fileChooser, CardView fileInfo, TextView fileName, ImageView fileType)
        {
            this.layout = fileChooser;
            this.card = fileInfo;
            this.label = fileName;
            this.icon = fileType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user, so it blocks the screen until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(SupportDocumentsActivity.this, null, null, false, false);
        }

        @Override
        protected Attachment doInBackground(Attachment... params)
        {
            try
            {
                // Links are loaded lazily here, on the background thread, when the start-up load
                // has not produced a prevalidate link.
                if (linkUrls.get("PREVALIDATE") == null)
                    loadLinks(false);

                String link = linkUrls.get("PREVALIDATE");
                if (link != null)
                {
                    Attachment attachment = params[0];
                    // Captures the upload location returned by the prevalidation request
                    HeaderCapture capture = new HeaderCapture();
                    capture.setHeaderName("location");
                    client.setHeaderCapture(capture);

                    // The body is the attachment's JSON. Only HTTP 200 returns the attachment; any
                    // other code, for example 201 or 400, falls through to return null.
                    resultCode = client.postString("dalmevik", interviewId, link, attachment.toJson(), true);
                    if (resultCode == HttpURLConnection.HTTP_OK)
                    {
                        Log.e("candidate", client.getResponseMessage());
                        // The captured location is kept on the attachment, and
                        // SubmitTask.uploadAttachment later sends the file's bytes to it.
                        attachment.setLocation(capture.getHeaderValue());
                        return attachment;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including a network failure, ends in the null return below, so
                // the slot stays on its chooser.
                Log.e("Candidate", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Attachment attachment)
        {
            progressDialog.dismiss();
            // A stored entry needs both a non-error code and a returned attachment. The label is
            // set to the same file name used as the map key, which the remove handlers depend on.
            if (resultCode < HttpURLConnection.HTTP_BAD_REQUEST && attachment != null)
            {
                setSlotUploaded(true, layout, card, label);
                label.setText(attachment.getFilename());
                setFileIcon(icon, attachment.getType());
                uploadedDocuments.put(attachment.getFilename(), attachment);
            }
            else if (attachment != null)
            {
                setSlotUploaded(false, layout, card, label);
                label.setText(attachment.getFilename());
                setFileIcon(icon, attachment.getType());
            }
            else if (client.getErrorInfo() != null)
                Snackbar.make(docsContainer, client.getErrorInfo().getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Cancelled picks and unknown request codes are ignored. For RESULT_OK the intent is
        // expected to carry the picked file's URI.
        switch (requestCode)
        {
            case 900:
                if (resultCode == Activity.RESULT_OK)
                    attachDocument(choose1Layout, doc1Card, doc1FileName, doc1FileType, resultData);
                break;
            case 901:
                if (resultCode == Activity.RESULT_OK)
                    attachDocument(choose2Layout, doc2Card, doc2FileName, doc2FileType, resultData);
                break;
            case 902:
                if (resultCode == Activity.RESULT_OK)
                    attachDocument(choose3Layout, doc3Card, doc3FileName, doc3FileType, resultData);
                break;
        }
    }


    /**
     * Matching ignores case, so "Docx" gets the Word icon, and any other extension, including an
     * empty one, gets the generic icon. The extension must be non-null because toUpperCase is
     * called on it.
     */
    public void setFileIcon(ImageView imageView, String extension)
    {
        int imageResource;
        switch (extension.toUpperCase())
        {
            case "PDF":
                imageResource = R.drawable.icn_doc_pdf;
                break;
            case "XLS":
            case "XLSX":
                imageResource = R.drawable.icn_doc_xls;
                break;
            case "DOC":
            case "DOCX":
                imageResource = R.drawable.icn_doc_doc;
                break;
            case "PPT":
            case "PPTX":
                imageResource = R.drawable.icn_doc_ppt;
                break;
            default:
                imageResource = R.drawable.icn_written;
                break;
        }
        imageView.setImageResource(imageResource);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Swaps the chooser for the file card. A successful upload gets the normal card background
     * with brand-coloured text; a failed one gets a red card and red text.
     */
    private void setSlotUploaded(boolean isUploaded, FrameLayout layout, CardView card, TextView label)
    {
        layout.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);

        int colorRes = R.color.dalmevik;
        if (isUploaded)
            card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.layoutBackground));
        else
        {
            colorRes = R.color.red;
            card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red));
        }
        label.setTextColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Dispatches the back icon and the submit button by view id; any other id is ignored.
     */
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.actionbar_back)
            onBackPressed();
        else if (id == R.id.multiple_docs_submit)
            submitDocuments();
    }

    /**
     * Each lookup depends on the previous one: the root response gives the documents URL, whose
     * response gives the prevalidate and submit links, and the LinkedIn link is read from the root
     * last. All of this shares one try, so a failure at any step leaves the later keys unset.
     */
    private void loadLinks(boolean loadDocuments)
    {
        AppUtils.cachePreferences(this);
        try
        {
            // The root of the interviewing API is built from the configured domain.
            String host = "https://interviewing-api." + AppConfig.apiDomain;
            CandidateClient client = new CandidateClient();
            JSONObject response = client.getJsonResponse("dalmevik", interviewId, host);

            try
            {
                JSONObject documents = response.getJSONObject("_links").getJSONObject("dalmevik:application:documents");
                String url = documents.getString("href");
                linkUrls.put("DOCUMENTS", url);

                JSONObject documentsResponse = client.getJsonResponse("dalmevik", interviewId, url);
                // Only LoadDocumentsTask passes true. The upload and submit tasks refresh links
                // without touching uploadedDocuments.
                if (loadDocuments)
                    parseDocuments(documentsResponse);

                // optJSONObject returns null when "_links" or the named link is missing, and the
                // next call then throws a NullPointerException into the catch below. A link
                // without an href stores null under its key.
                JSONObject prevalidate = documentsResponse.optJSONObject("_links").optJSONObject("dalmevik:documents:prevalidate");
                url = prevalidate.optString("href", null);
                linkUrls.put("PREVALIDATE", url);

                JSONObject submit = documentsResponse.optJSONObject("_links").optJSONObject("dalmevik:documents:submit");
                url = submit.optString("href", null);
                linkUrls.put("SUBMIT", url);

                JSONObject linkedIn = response.getJSONObject("_links").getJSONObject("dalmevik:application:linked-in-profile");
                url = linkedIn.getString("href");
                linkUrls.put("LINKEDIN_PROFILE", url);
            }
            catch (Exception e)
            {
                Log.e("candidate", e.getMessage());
            }
        }
        catch (Exception e) {}
    }

    /**
     * Reads the embedded document list into uploadedDocuments. A missing "_embedded" object or an
     * empty array adds nothing.
     */
    private void parseDocuments(JSONObject documentsResponse)
    {
        JSONObject _embedded = documentsResponse.optJSONObject("_embedded");
        if (_embedded != null)
        {
            JSONArray embeddedDocuments = _embedded.optJSONArray("dalmevik:document");
            if (embeddedDocuments != null && embeddedDocuments.length() > 0)
            {
                Gson gson = new Gson();
                for (int index = 0; index < embeddedDocuments.length(); index++)
                {
                    try
                    {
                        JSONObject jsonObject = embeddedDocuments.getJSONObject(index);
                        Attachment attachment = gson.fromJson(jsonObject.toString(), Attachment.class);
                        // The server entries get their type from the file name, so setFileIcon can
                        // choose an icon for them as it does for picked files.
                        attachment.setType(getExtension(attachment.getFilename()));
                        // Two server documents with the same file name share one key, and the
                        // later one in the array replaces the earlier.
                        uploadedDocuments.put(attachment.getFilename(), attachment);
                    }
                    catch (JSONException je)
                    {
                        // A malformed array element is skipped, and the remaining elements are
                        // still read.
                        je.printStackTrace();
                    }
                }
            }
        }
        Log.e("candidate", uploadedDocuments.toString());
    }

    /**
     * Runs once from onCreate to load links and existing documents, then shows the first three in
     * the slots.
     */
    public class LoadDocumentsTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        protected CandidateClient client = new CandidateClient();
        protected int resultCode;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Fills both linkUrls and uploadedDocuments on the background thread before
            // onPostExecute reads them on the UI thread.
            loadLinks(true);
            String link = linkUrls.get("LINKEDIN_PROFILE");

            if (link != null)
            {
                try
                {
                    client.getJsonResponse("dalmevik", interviewId, link);
                    if (resultCode == HttpURLConnection.HTTP_OK)
                        Log.e("candidate", client.getResponseMessage());
                }
                catch (Exception e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Fill the slots in order with the documents already stored
            int index = 0;
            // HashMap iteration order decides which document lands in which slot, not the order
            // the server sent. Entries past the third are not shown but stay in the map and are
            // still counted by SubmitTask.
            for (Map.Entry<String, Attachment> entry : uploadedDocuments.entrySet())
            {
                switch (index)
                {
                    case 0:
                        showDocument(entry.getValue(), choose1Layout, doc1Card, doc1FileName, doc1FileType);
                        break;
                    case 1:
                        showDocument(entry.getValue(), choose2Layout, doc2Card, doc2FileName, doc2FileType);
                        break;
                    case 2:
                        showDocument(entry.getValue(), choose3Layout, doc3Card, doc3FileName, doc3FileType);
                        break;
                }
                index++;
            }
            // The progress dialog is dismissed only after the slots are filled, so the screen is
            // not usable while they are still empty.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SupportDocumentsActivity.this, null, null, false, false);
        }
    }

    /**
     * Always uses the uploaded styling, because anything passed here is already on the server or
     * was prevalidated.
     */
    private void showDocument(Attachment attachment, FrameLayout layout, CardView card, TextView fileName, ImageView fileType)
    {
        setSlotUploaded(true, layout, card, fileName);
        fileName.setText(attachment.getFilename());
        setFileIcon(fileType, attachment.getType());
    }

    /**
     * The URL is the document's source href, as found by getSourceUrl in the remove handlers.
     */
    private void deleteRemoteDocument(String url, FrameLayout layout, CardView card, TextView label)
    {
        new PrevalidateTask(layout, card, label).execute(url);
    }

    /**
     * Sends a DELETE for one server document and clears its slot only when the request succeeds.
     */
    public class PrevalidateTask extends AsyncTask<String, Void, Void>
    {
        private ProgressDialog progressDialog;
        protected CandidateClient client = new CandidateClient();
        protected int resultCode;
        private FrameLayout layout;
        private CardView card;
        private TextView label;

        public PrevalidateTask(FrameLayout fileChooser, CardView fileInfo, TextView fileName)
        {
            this.layout = fileChooser;
            this.card = fileInfo;
            this.label = fileName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SupportDocumentsActivity.this, null, null, false, false);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String link = params[0];
            try
            {
                resultCode = client.deleteJson("dalmevik", interviewId, link, null);
            }
            catch (Exception e)
            {
                Log.e("candidate", e.getMessage());
                // An exception is mapped to 400, so onPostExecute leaves the entry and the slot as
                // they were and the user can try again.
                resultCode = HttpURLConnection.HTTP_BAD_REQUEST;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            progressDialog.dismiss();
            // The entry is removed by the label text while the label still shows the file name;
            // resetSlot does not alter the text.
            if (resultCode < HttpURLConnection.HTTP_BAD_REQUEST)
            {
                removeDocument(label);
                resetSlot(layout, card);
            }
        }
    }

    /**
     * Checks connectivity before starting the task; offline, the settings prompt is shown instead
     * and nothing is sent.
     */
    private void submitDocuments()
    {
        if (new ConnectivityChecker(getApplicationContext()).isConnected())
        {
            submitTask = new SubmitTask();
            submitTask.execute();
        }
        else
            showSettingsPrompt();
    }

    /**
     * In the listener, onStart opens the Wi-Fi settings screen and onFinish closes this screen.
     */
    private void showSettingsPrompt()
    {
        AppUtils.showConnectivityDialog(this, false, new LifecycleListener() {
            @Override
            public void onStart() {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
    }

    /**
     * Sends the profile and the documents in one background pass and opens the feedback screen
     * when anything counted as sent.
     */
    public class SubmitTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        protected CandidateClient client = new CandidateClient();
        protected int resultCode;
        protected String linkedInUrl;
        protected LinkedInProfile profileText;
        protected boolean hasDocuments = false;

        @Override
        protected void onPreExecute()
        {
            // Views are read here on the UI thread because doInBackground must not touch them. An
            // empty or whitespace-only profile leaves profileText null, and the trimmed length
            // check below keeps it from being used. The button stays disabled until onPostExecute,
            // or onCancelled when leaving the screen cancels the task.
            progressDialog = ProgressDialog.show(SupportDocumentsActivity.this, null, null, false, false);
            linkedInUrl = profileInput.getText().toString().trim();
            if (linkedInUrl.length() > 0)
                profileText = new LinkedInProfile(linkedInUrl);
            submitButton.setEnabled(false);
        }

        /**
         * hasDocuments becomes true if any of these happens: the LinkedIn profile post returns a
         * code below 400, an entry has a source, or an upload call completes without throwing.
         * Only then is the submit link requested. The feedback screen opens on hasDocuments alone,
         * whatever the submit request returns.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Links are reloaded only when the LinkedIn link is missing, which also covers a
                // start-up load that stopped before that key was written.
                if (linkUrls.get("LINKEDIN_PROFILE") == null)
                    loadLinks(false);

                if (linkedInUrl.length() > 0)
                {
                    String link = linkUrls.get("LINKEDIN_PROFILE");

                    if (link != null)
                    {
                        resultCode = client.postString("dalmevik", interviewId, link, profileText.toJson(), true);
                        if (resultCode < HttpURLConnection.HTTP_BAD_REQUEST)
                            hasDocuments = true;
                    }
                }

                if (uploadedDocuments.size() > 0)
                {
                    // Entries with a source only count toward hasDocuments; entries with a local
                    // file are uploaded; entries with neither are skipped.
                    for (Map.Entry<String, Attachment> entry : uploadedDocuments.entrySet())
                    {
                        Attachment attachment = entry.getValue();
                        if (attachment.getSource() != null)
                        {
                            hasDocuments = true;
                        }
                        else if (attachment.getFile() != null)
                        {
                            uploadAttachment(attachment);
                        }
                    }
                }

                if (hasDocuments)
                {
                    String link = linkUrls.get("SUBMIT");
                    // resultCode is overwritten by the submit call, so onPostExecute sees this
                    // code rather than the profile post's code.
                    resultCode = client.fetchStatusCode("dalmevik", interviewId, link);
                }
            }
            catch (Exception e)
            {
                Log.e("Candidate", e.getMessage());
            }
            return null;
        }

        /**
         * Failures are caught per attachment, so one failed upload does not stop the others, and
         * hasDocuments is set only when the upload call returns.
         */
        private void uploadAttachment(Attachment attachment)
        {
            try
            {
                client.uploadDocument(attachment.getLocation(), attachment.getFile(), attachment.getFilename());
                hasDocuments = true;
            }
            catch (Exception e)
            {
                Log.e("candidate", e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            progressDialog.dismiss();
            // submitted is set before startActivity, so the onPause caused by opening the feedback
            // screen already saves the finished step.
            if (hasDocuments)
            {
                submitted = true;
                Intent intent = new Intent(getBaseContext(), FeedbackActivity.class);
                intent.putExtra("DOCUMENTS", "Attached");
                startActivity(intent);
            }
            else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && client.getErrorInfo() != null)
                Snackbar.make(docsContainer, client.getErrorInfo().getMessage(), Snackbar.LENGTH_SHORT).show();

            submitButton.setEnabled(true);
        }

        @Override
        protected void onCancelled()
        {
            // Runs instead of onPostExecute: the progress closes and the documents can be
            // submitted again.
            progressDialog.dismiss();
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (submitTask != null)
            submitTask.cancel(true);

        SharedPreferences sharedPref = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Remember the documents step until the documents have been submitted
        int step = !submitted ? 96 : -1;
        // The step value stays pending until a successful submit, after which -1 is stored.
        editor.putInt("interview_step", step);
        editor.apply();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Any submit task still held when the screen returns is cancelled too, so it cannot finish
        // after the screen was left.
        if (submitTask != null)
            submitTask.cancel(true);
    }
}
