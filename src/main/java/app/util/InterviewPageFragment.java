/*
 * Shows one page of an interview walkthrough as a step text and a rounded step image. onCreate
 * reads the page number and the interview from the arguments. onCreateView inflates the layout,
 * finds both views and hands control to one of four binders chosen by the interview's flags. Each
 * binder switches on the page number to pick a string and a drawable, which setRoundedImage turns
 * into a rounded copy. step2 appears only for finished interviews and the document step only for
 * started ones, so the binders cover between four and six pages.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmevik.candidate.R;

import app.model.Interview;

public class InterviewPageFragment extends Fragment {

    /**
     * Both views are found in onCreateView before any binder runs, and every binder writes to
     * them.
     */
    private TextView tv;
    private ImageView how_image;
    /**
     * onCreateView reads this without a null check, so the fragment must be created with an
     * interview argument.
     */
    private Interview interview;
    private int pageNumber;

    // Reads the page number and the interview from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Pages are one-based; a missing page argument falls back to page 1.
            pageNumber = args.getInt("current_page", 1);
            interview = args.getParcelable("interview");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_layout, container, false);
        tv = v.findViewById(R.id.tv);
        how_image = v.findViewById(R.id.how_image);
        tv.setMovementMethod(new ScrollingMovementMethod());

        // The set of steps shown depends on the interview's started/finished flags
        if (interview.isStarted() && !interview.isFinished()) {
            // Started but not finished: five pages, without step2.
            bindDocumentStep(v);
        } else if (!interview.isFinished() && !interview.isStarted()) {
            // Neither flag: four pages, step1 then step3 to step5.
            bindBasicStep(v);
        } else if (interview.isFinished() && !interview.isStarted()) {
            // Finished only: step1 to step5, with no document step.
            bindStepsNoDocuments(v);
        } else if (interview.isFinished() && interview.isStarted()) {
            // Both flags: all six steps. The four tests cover every flag pair, so exactly one
            // binder runs.
            bindAllSteps(v);
        }

        return v;
    }

    /**
     * Page N shows step N for N from 1 to 6; any other page number leaves the layout's own text
     * and image untouched.
     */
    private View bindAllSteps(View v) {
        switch (pageNumber) {
            case 1:
                // Each "@" in the step1 string becomes the question count before HTML parsing, so
                // with 12 questions "@" reads "12".
                tv.setText(Html.fromHtml(getString(R.string.step1).replace("@", String.valueOf(interview.getQuestions()))));
                setRoundedImage(how_image, R.drawable.step1);
                break;
            case 2:
                tv.setText(Html.fromHtml(getString(R.string.step2)));
                setRoundedImage(how_image, R.drawable.step2);
                break;
            case 3:
                tv.setText(Html.fromHtml(getString(R.string.step3)));
                setRoundedImage(how_image, R.drawable.step3);
                break;
            case 4:
                tv.setText(Html.fromHtml(getString(R.string.step4)));
                setRoundedImage(how_image, R.drawable.step4);
                break;
            case 5:
                tv.setText(Html.fromHtml(getString(R.string.step5)));
                setRoundedImage(how_image, R.drawable.step5);
                break;
            case 6:
                if (interview.getDocuments() != null && interview.getDocuments().size() != 0) {
                    String documentList = "\n\n";
                    for (int i = 0; i < interview.getDocuments().size(); i++) {
                        // For documents A and B the suffix becomes "\n\n- A\n- B\n".
                        documentList += "- " + interview.getDocuments().get(i) + "\n";
                    }
                    // Only the list variant changes gravity; the fallback text keeps the layout's
                    // alignment.
                    tv.setGravity(Gravity.START);
                    // Adding the String suffix turns the Spanned into plain text through toString,
                    // so only the characters of step6_1 are kept, not its styling.
                    tv.setText(Html.fromHtml(getString(R.string.step6_1)) + documentList);
                } else {
                    // A null or empty document list falls back to the step6_2 text, with no list.
                    tv.setText(Html.fromHtml(getString(R.string.step6_2)));
                }
                setRoundedImage(how_image, R.drawable.step6);
                break;
        }

        return v;
    }

    /**
     * Same steps as bindAllSteps but without step2, so from page 2 on each page shows the next
     * step up: page 2 shows step3 and page 5 shows the document step.
     */
    private View bindDocumentStep(View v) {
        switch (pageNumber) {
            case 1:
                tv.setText(Html.fromHtml(getString(R.string.step1).replace("@", String.valueOf(interview.getQuestions()))));
                setRoundedImage(how_image, R.drawable.step1);
                break;
            case 2:
                tv.setText(Html.fromHtml(getString(R.string.step3)));
                setRoundedImage(how_image, R.drawable.step3);
                break;
            case 3:
                tv.setText(Html.fromHtml(getString(R.string.step4)));
                setRoundedImage(how_image, R.drawable.step4);
                break;
            case 4:
                tv.setText(Html.fromHtml(getString(R.string.step5)));
                setRoundedImage(how_image, R.drawable.step5);
                break;
            case 5:
                if (interview.getDocuments() != null && interview.getDocuments().size() != 0) {
                    String documentList = "\n\n";
                    for (int i = 0; i < interview.getDocuments().size(); i++) {
                        documentList += "- " + interview.getDocuments().get(i) + "\n";
                    }
                    tv.setGravity(Gravity.START);
                    tv.setText(Html.fromHtml(getString(R.string.step6_1)) + documentList);
                } else {
                    tv.setText(Html.fromHtml(getString(R.string.step6_2)));
                }
                setRoundedImage(how_image, R.drawable.step6);
                break;
        }

        return v;
    }

    /**
     * Pages 1 to 5 match bindAllSteps exactly; no page shows the document step.
     */
    private View bindStepsNoDocuments(View v) {
        switch (pageNumber) {
            case 1:
                tv.setText(Html.fromHtml(getString(R.string.step1).replace("@", String.valueOf(interview.getQuestions()))));
                setRoundedImage(how_image, R.drawable.step1);
                break;
            case 2:
                tv.setText(Html.fromHtml(getString(R.string.step2)));
                setRoundedImage(how_image, R.drawable.step2);
                break;
            case 3:
                tv.setText(Html.fromHtml(getString(R.string.step3)));
                setRoundedImage(how_image, R.drawable.step3);
                break;
            case 4:
                tv.setText(Html.fromHtml(getString(R.string.step4)));
                setRoundedImage(how_image, R.drawable.step4);
                break;
            case 5:
                tv.setText(Html.fromHtml(getString(R.string.step5)));
                setRoundedImage(how_image, R.drawable.step5);
                break;
        }

        return v;
    }

    /**
     * Page 1 shows step1 and pages 2 to 4 show step3 to step5; neither step2 nor the document step
     * is reachable.
     */
    private View bindBasicStep(View v) {
        switch (pageNumber) {
            case 1:
                tv.setText(Html.fromHtml(getString(R.string.step1).replace("@", String.valueOf(interview.getQuestions()))));
                setRoundedImage(how_image, R.drawable.step1);
                break;
            case 2:
                tv.setText(Html.fromHtml(getString(R.string.step3)));
                setRoundedImage(how_image, R.drawable.step3);
                break;
            case 3:
                tv.setText(Html.fromHtml(getString(R.string.step4)));
                setRoundedImage(how_image, R.drawable.step4);
                break;
            case 4:
                tv.setText(Html.fromHtml(getString(R.string.step5)));
                setRoundedImage(how_image, R.drawable.step5);
                break;
        }

        return v;
    }

    /**
     * The resource must be a BitmapDrawable, or the cast throws a ClassCastException. The result
     * keeps the source size, and the corner areas outside the rounded shape are never drawn.
     */
    private void setRoundedImage(ImageView how_image, int image) {
        Bitmap src = ((BitmapDrawable) getResources().getDrawable(image)).getBitmap();

        // createBitmap returns a mutable bitmap, which a Canvas needs to draw into; the source is
        // only read through the shader.
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Corner radii are 50 pixels on both axes. The rectangle equals the bitmap bounds, so the
        // clamped shader paints the image once without tiling.
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), 50f, 50f, paint);

        how_image.setImageBitmap(dest);
    }
}
