/*
 * Shows the dialog_report_toilet layout with OK and Cancel buttons and passes each tap, together
 * with the dialog, to its own callback. newInstance only builds the fragment, with both callbacks
 * in its argument Bundle, and returns it; the caller then shows it, for example under
 * FRAGMENT_TAG. onCreate restores the callbacks, and onCreateDialog, which the framework calls
 * after onCreate, attaches one shared handler to both buttons.
 */
package com.raltavik.toiletrush.ui.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.raltavik.toiletrush.R;

import java.io.Serializable;

public class ReportDialogFragment extends DialogFragment {
    private static final String TAG = ReportDialogFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";
    private static final String ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER = "OnCancelClickListener";
    /**
     * Public alias of the simple class name for callers that show or look up this fragment
     * themselves.
     */
    public static final String FRAGMENT_TAG = TAG;
    private OnOkClickListener mOnOkClickListener;
    private OnCancelClickListener mOnCancelClickListener;
    private AlertDialog mDialog;

    /**
     * Both callback interfaces extend Serializable so they can be stored with putSerializable and
     * come back with the arguments when the fragment is re-created.
     */
    public static interface OnOkClickListener extends Serializable {
        void onClick(Dialog dialog);
    }

    public static interface OnCancelClickListener extends Serializable {
        void onClick(Dialog dialog);
    }

    /**
     * Public empty constructor the framework needs to re-instantiate the fragment.
     */
    public ReportDialogFragment() {
    }

    public static ReportDialogFragment newInstance(final OnOkClickListener onOkClickListener, final OnCancelClickListener onCancelClickListener) {
        final ReportDialogFragment dialogFragment = new ReportDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        arguments.putSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER, onCancelClickListener);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the Bundle set by newInstance.
        final Bundle arguments = this.getArguments();
        this.mOnOkClickListener = (OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
        this.mOnCancelClickListener = (OnCancelClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_report_toilet, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        // Held in a field so the handler can hand this same instance to either callback.
        this.mDialog = builder.create();

        // Handlers are attached only when both callbacks are present; if either one is null,
        // neither button responds to taps.
        if (this.mOnOkClickListener != null && this.mOnCancelClickListener != null) {
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    // One listener serves both buttons and picks the callback by the id of the
                    // tapped view.
                    switch (viewId) {
                        case R.id.btn_ok:
                            ReportDialogFragment.this.mOnOkClickListener.onClick(ReportDialogFragment.this.mDialog);
                            break;

                        case R.id.btn_cancel:
                            ReportDialogFragment.this.mOnCancelClickListener.onClick(ReportDialogFragment.this.mDialog);
                            break;
                    }
                }
            };
            btnOk.setOnClickListener(onClickListener);
            btnCancel.setOnClickListener(onClickListener);
        }

        return this.mDialog;
    }

}
