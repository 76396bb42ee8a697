/*
 * Shows a one-button confirmation dialog built from the dialog_commit_success layout and reports a
 * tap on its OK button to a callback supplied by the caller. newInstance puts the callback into
 * the fragment's argument Bundle, onCreate reads it back, and onCreateDialog, which the framework
 * calls after onCreate, attaches it to the button. The framework keeps the arguments when it
 * re-creates the fragment, so the callback comes back with them, which is why the callback type
 * must be Serializable.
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

public class NewToiletSuccessDialogFragment extends DialogFragment {
    private static final String TAG = NewToiletSuccessDialogFragment.class.getSimpleName();
    /**
     * Public alias of the simple class name for callers to use when they show or look up this
     * fragment, since newInstance only builds it and does not show it.
     */
    public static final String FRAGMENT_TAG = TAG;

    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";

    private Dialog mDialog;
    private OnOkClickListener mOnOkClickListener;


    /**
     * Empty public constructor kept because the framework re-creates fragments through it; all
     * state comes from the arguments instead.
     */
    public NewToiletSuccessDialogFragment() {
    }

    public static NewToiletSuccessDialogFragment newInstance(final OnOkClickListener onOkClickListener) {
        final NewToiletSuccessDialogFragment fragment = new NewToiletSuccessDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = this.getArguments();
        // Expects the Bundle set by newInstance; a null callback stored there leaves the button
        // without a handler.
        this.mOnOkClickListener = (OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog window does not exist yet; the AlertDialog
        // below hosts the view.
        final View v = inflater.inflate(R.layout.dialog_commit_success, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        // Stored in a field before the click handler exists, since the handler passes this same
        // dialog to the callback.
        this.mDialog = builder.create();

        // Without a callback the OK button gets no handler, so tapping it does nothing.
        if (this.mOnOkClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    if (viewId == R.id.btn_ok) {
                        NewToiletSuccessDialogFragment.this.mOnOkClickListener.onClick(NewToiletSuccessDialogFragment.this.mDialog);
                    }
                }
            });
        }

        return this.mDialog;
    }

    /**
     * Extends Serializable so putSerializable accepts it; the dialog argument lets the receiver
     * act on the shown dialog, such as dismissing it.
     */
    public interface OnOkClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }
}
