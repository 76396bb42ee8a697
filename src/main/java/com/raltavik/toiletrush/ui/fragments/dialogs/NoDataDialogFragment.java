/*
 * Shows the dialog_no_toilet layout as a one-button dialog and forwards an OK tap to a callback.
 * newInstance both builds the fragment and shows it right away on the given FragmentManager under
 * the class's simple name, so callers keep no reference to it. The callback travels in the
 * argument Bundle: newInstance writes it, onCreate reads it, and onCreateDialog, which runs after
 * onCreate, attaches it to the button together with the created dialog.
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

public class NoDataDialogFragment extends DialogFragment {

    private static final String TAG = NoDataDialogFragment.class.getSimpleName();
    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";

    private Dialog mDialog;
    private OnOkClickListener mOnOkClickListener;


    /**
     * Public no-argument constructor the framework needs to re-create the fragment; state lives in
     * the arguments.
     */
    public NoDataDialogFragment() {
    }

    public static void newInstance(final FragmentManager fragmentManager, final OnOkClickListener onOkClickListener) {
        final NoDataDialogFragment fragment = new NoDataDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        fragment.setArguments(arguments);
        // show commits the fragment under TAG; nothing checks for an existing one, so calling
        // newInstance twice adds two separate dialogs.
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = this.getArguments();
        // Restores the callback from the arguments, which the framework keeps across re-creation
        // of the fragment.
        this.mOnOkClickListener = (OnOkClickListener) arguments.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = this.getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_no_toilet, null, false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        // Kept in a field so the click handler can pass the dialog to the callback.
        this.mDialog = builder.create();

        // With a null callback the button is left without any handler and does nothing when
        // tapped.
        if (this.mOnOkClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int viewId = view.getId();
                    if (viewId == R.id.btn_ok) {
                        NoDataDialogFragment.this.mOnOkClickListener.onClick(NoDataDialogFragment.this.mDialog);
                    }
                }
            });
        }

        return this.mDialog;
    }

    public interface OnOkClickListener extends Serializable {
        void onClick(final Dialog dialog);
    }
}
