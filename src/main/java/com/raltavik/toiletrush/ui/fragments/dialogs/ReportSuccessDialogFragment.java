/*
 * Shows the dialog_report_success layout as a one-button dialog and hands an OK tap, together with
 * the dialog, to a callback. newInstance both shows the fragment under its simple class name and
 * returns it, so a caller may keep the reference, for instance to dismiss it later. The callback
 * goes through the argument Bundle: newInstance writes it, onCreate reads it back, and
 * onCreateDialog, which runs after onCreate, attaches it to the button.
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

public class ReportSuccessDialogFragment extends DialogFragment {
    private static final String TAG = ReportSuccessDialogFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";

    private Dialog mDialog;
    private OnOkClickListener mOnOkClickListener;


    /**
     * Public empty constructor kept for the framework's re-creation of the fragment.
     */
    public ReportSuccessDialogFragment() {
    }

    public static ReportSuccessDialogFragment newInstance(FragmentManager fragmentManager, final OnOkClickListener onOkClickListener) {
        final ReportSuccessDialogFragment fragment = new ReportSuccessDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        fragment.setArguments(arguments);
        // show is called before the fragment is returned, so the caller does not need to show it
        // again.
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = this.getArguments();
        // Expects the Bundle built by newInstance; the framework keeps it across re-creation, so
        // the callback survives.
        this.mOnOkClickListener = (OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_report_success, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        // Stored before the handler is set so the handler can pass it to the callback.
        this.mDialog = builder.create();

        // Without a callback the OK button is left with no handler.
        if (this.mOnOkClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    if (viewId == R.id.btn_ok) {
                        ReportSuccessDialogFragment.this.mOnOkClickListener.onClick(ReportSuccessDialogFragment.this.mDialog);
                    }
                }
            });
        }

        return this.mDialog;
    }

    /**
     * Extends Serializable so the callback fits in the argument Bundle.
     */
    public interface OnOkClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }
}
