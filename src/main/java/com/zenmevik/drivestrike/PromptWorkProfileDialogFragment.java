package com.zenmevik.drivestrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class PromptWorkProfileDialogFragment extends DialogFragment {

    /**
     * The host activity receives the choice; each button calls exactly one method.
     */
    public interface PromptWorkDialogListener {
        public void onWorkProfileConfirmYes(DialogFragment dialog);
        public void onWorkProfileConfirmNo(DialogFragment dialog);
    }

    PromptWorkDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.workprofile_query_label)
                .setPositiveButton(R.string.workprofile_query_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // mListener is set in onAttach, which runs before the dialog is created.
                        mListener.onWorkProfileConfirmYes(PromptWorkProfileDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.workprofile_query_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User declined
                        mListener.onWorkProfileConfirmNo(PromptWorkProfileDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Any host activity must implement PromptWorkDialogListener; otherwise attaching fails at once
     * instead of failing on a later button press.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (PromptWorkDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PromptWorkDialogListener");
        }
    }
}
