/*
 * Shows the dialog_no_toilet_settings layout with an OK and a Cancel button and reports each one
 * to its own callback from the caller. newInstance stores both callbacks in the argument Bundle
 * and shows the fragment at once under its simple class name. onCreate restores the callbacks, and
 * onCreateDialog, called afterwards, builds the dialog. A single click handler serves both
 * buttons, chooses the callback by the id of the tapped view and passes along the created dialog.
 * Both callback types extend Serializable because Bundle.putSerializable requires it.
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

public class NoDataDialogWithSettingsFragment extends DialogFragment {
    private static final String TAG = NoDataDialogWithSettingsFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";
    private static final String ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER = "OnCancelClickListener";

    private Dialog mDialog;

    private NoDataDialogWithSettingsFragment.OnOkClickListener mOnOkClickListener;
    private NoDataDialogWithSettingsFragment.OnCancelClickListener mOnCancelClickListener;

    /**
     * Returns nothing because the fragment is shown immediately, so the caller never holds it.
     */
    public static void newInstance(FragmentManager fragmentManager, final NoDataDialogWithSettingsFragment.OnOkClickListener okClickListener
            , final NoDataDialogWithSettingsFragment.OnCancelClickListener cancelClickListener) {

        final NoDataDialogWithSettingsFragment fragment = new NoDataDialogWithSettingsFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, okClickListener);
        arguments.putSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER, cancelClickListener);
        fragment.setArguments(arguments);
        // Committed under TAG through show; nothing checks for an existing dialog, so repeated
        // calls stack dialogs.
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = this.getArguments();
        this.mOnOkClickListener = (NoDataDialogWithSettingsFragment.OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
        // Each key is read on its own, so a null for one callback does not affect the other.
        this.mOnCancelClickListener = (NoDataDialogWithSettingsFragment.OnCancelClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given because the dialog window does not exist yet.
        final View v = inflater.inflate(R.layout.dialog_no_toilet_settings, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        // Assigned before the handler is built, since the handler passes this field to whichever
        // callback fires.
        this.mDialog = builder.create();

        // Both buttons get the handler only when an OK callback exists; otherwise neither button
        // reacts to taps.
        if (this.mOnOkClickListener != null) {
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    // Dispatching by id lets one listener instance serve both buttons: a tap on
                    // btn_ok calls the OK callback and a tap on btn_cancel calls the Cancel
                    // callback.
                    switch (viewId) {
                        case R.id.btn_cancel:
                            NoDataDialogWithSettingsFragment.this.mOnCancelClickListener.onClick(NoDataDialogWithSettingsFragment.this.mDialog);
                            break;
                        case R.id.btn_ok:
                            NoDataDialogWithSettingsFragment.this.mOnOkClickListener.onClick(NoDataDialogWithSettingsFragment.this.mDialog);
                            break;
                    }
                }
            };
            btnOk.setOnClickListener(onClickListener);
            btnCancel.setOnClickListener(onClickListener);

        }

        return this.mDialog;
    }

    public interface OnOkClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }

    public interface OnCancelClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }
}
