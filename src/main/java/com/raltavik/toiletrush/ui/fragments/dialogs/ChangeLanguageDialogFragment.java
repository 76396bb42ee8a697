/*
 * Shows a dialog built from a custom layout with OK and Cancel buttons, and sends each tap to a
 * listener supplied by the caller. The listener receives the dialog and decides whether to dismiss
 * it, since nothing here closes it. newInstance stores both listeners in the argument Bundle and
 * shows the dialog at once. onCreate reads the listeners back before onCreateDialog inflates the
 * view and wires the buttons.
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

public class ChangeLanguageDialogFragment extends DialogFragment {

    private static final String TAG = "ChangeLanguageDialogFragment";

    /**
     * These keys are used only within this class to store and read back the listeners from the
     * arguments.
     */
    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";
    private static final String ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER = "OnCancelClickListener";

    /**
     * Kept so the click handler passes the same dialog that onCreateDialog returned.
     */
    private AlertDialog mDialog;

    private OnOkClickListener mOnOkClickListener;
    private OnCancelClickListener mOnCancelClickListener;

    /**
     * Extends Serializable so the listener can be stored in the argument Bundle.
     */
    public interface OnOkClickListener extends Serializable {
        public void onClick(Dialog dialog);
    }

    public interface OnCancelClickListener extends Serializable {
        public void onClick(Dialog dialog);
    }

    public ChangeLanguageDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Shows the dialog under TAG right away, then returns the instance to the caller.
     */
    public static ChangeLanguageDialogFragment newInstance(FragmentManager fragmentManager, OnOkClickListener onOkClickListener, OnCancelClickListener onCancelClickListener) {
        ChangeLanguageDialogFragment newInstance = new ChangeLanguageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        args.putSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER, onCancelClickListener);
        newInstance.setArguments(args);
        newInstance.show(fragmentManager, TAG);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments exist only when the fragment is built through newInstance. A key that was
        // never stored gives a null listener.
        mOnOkClickListener = (OnOkClickListener) args.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
        mOnCancelClickListener = (OnCancelClickListener) args.getSerializable(ARGUMENT_KEY_ON_CANCEL_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_language, null, false);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final AlertDialog.Builder builder = new  AlertDialog.Builder(activity);
        builder.setView(view);
        mDialog = builder.create();
        // Both listeners must be set. If either is null, neither button gets a handler, and taps
        // on them do nothing.
        if (mOnOkClickListener != null && mOnCancelClickListener != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single handler serves both buttons and dispatches by view id. Any other id
                    // is ignored.
                    int id = v.getId();
                    switch (id) {
                        case R.id.btn_ok: {
                            mOnOkClickListener.onClick(mDialog);
                            break;
                        }
                        case R.id.btn_cancel: {
                            mOnCancelClickListener.onClick(mDialog);
                            break;
                        }
                    }
                }
            };
            btnOk.setOnClickListener(onClickListener);
            btnCancel.setOnClickListener(onClickListener);
        }
        return mDialog;
    }
}
