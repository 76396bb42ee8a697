/*
 * Shows the dialog_report_toilet_disable layout as a one-button dialog and forwards an OK tap,
 * together with the dialog, to a callback. newInstance stores the callback in the argument Bundle,
 * then shows the fragment at once on the given FragmentManager under its simple class name and
 * returns nothing. onCreate restores the callback, and onCreateDialog, which runs after it,
 * attaches the callback to the button.
 */
package com.raltavik.toiletrush.ui.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.raltavik.toiletrush.R;

import java.io.Serializable;

public class ReportDisabledDialogFragment extends DialogFragment {
    private static final String TAG = ReportDisabledDialogFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";

    private Dialog mDialog;
    private OnOkClickListener mOnOkClickListener;


    /**
     * Public no-argument constructor the framework uses to re-create the fragment; the callback
     * then comes back from the arguments.
     */
    public ReportDisabledDialogFragment() {
    }

    public static void newInstance(final FragmentManager fragmentManager, final OnOkClickListener onOkClickListener) {
        final ReportDisabledDialogFragment fragment = new ReportDisabledDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        fragment.setArguments(arguments);
        // show commits the transaction itself; nothing checks for a dialog already showing under
        // TAG, so each call adds another.
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = this.getArguments();
        this.mOnOkClickListener = (OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog window is not created until
        // builder.create().
        final View v = inflater.inflate(R.layout.dialog_report_toilet_disable, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        // Stored so the click handler passes this same instance to the callback.
        this.mDialog = builder.create();

        // A null callback leaves the OK button with no click handler.
        if (this.mOnOkClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    if (viewId == R.id.btn_ok) {
                        ReportDisabledDialogFragment.this.mOnOkClickListener.onClick(ReportDisabledDialogFragment.this.mDialog);
                    }
                }
            });
        }

        return this.mDialog;
    }

    /**
     * Serializable is required for the putSerializable call in newInstance.
     */
    public interface OnOkClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }
}
