/*
 * Shows a titled alert dialog with one button that closes it: onCreateDialog builds the dialog
 * from string resources through AlertDialog.Builder, and the button's listener calls the
 * fragment's dismiss().
 */
package app.interview.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalmevik.candidate.R;

public class SurveyDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.survey_dialog_title);
        builder.setPositiveButton(R.string.survey_dialog_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissing through the fragment, rather than the passed DialogInterface, also
                // removes this DialogFragment from its FragmentManager.
                dismiss();
            }
        });

        return builder.create();
    }

}
