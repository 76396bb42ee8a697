/*
 * Shows a dialog built from a custom layout with Continue and Back buttons, and sends each tap to
 * a Serializable listener supplied by the caller, together with the dialog. Unlike the other
 * dialog factories, newInstance only builds the fragment and stores the listeners. The caller has
 * to show it. onCreate restores the listeners before onCreateDialog inflates the layout and wires
 * the buttons. Nothing here dismisses the dialog, so the listeners must do it.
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

public class NewToiletDeclarationDialogFragment extends DialogFragment {

    private static final String TAG = "NewToiletDeclarationDialogFragment";

    private static final String ARGUMENT_KEY_ON_CONTINUE_CLICK_LISTENER = "OnContinueClickListener";
    private static final String ARGUMENT_KEY_ON_BACK_CLICK_LISTENER = "OnBackClickListener";

    /**
     * Kept so the click handler passes the same dialog that onCreateDialog returned.
     */
    private AlertDialog mDialog;

    private OnContinueClickListener mOnContinueClickListener;
    private OnBackClickListener mOnBackClickListener;

    /**
     * Serializable so the listener can be stored in the argument Bundle.
     */
    public interface OnContinueClickListener extends Serializable {
        public void onClick(Dialog dialog);
    }

    public interface OnBackClickListener extends Serializable {
        public void onClick(Dialog dialog);
    }

    public NewToiletDeclarationDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Returns the fragment without showing it. The caller must call show with its own fragment
     * manager and tag.
     */
    public static NewToiletDeclarationDialogFragment newInstance(OnContinueClickListener continueOnClickListener, OnBackClickListener backOnClickListener) {
        NewToiletDeclarationDialogFragment newInstance = new NewToiletDeclarationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ON_CONTINUE_CLICK_LISTENER, continueOnClickListener);
        args.putSerializable(ARGUMENT_KEY_ON_BACK_CLICK_LISTENER, backOnClickListener);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments exist only when the fragment comes from newInstance. A missing key yields a
        // null listener.
        mOnContinueClickListener = (OnContinueClickListener) args.getSerializable(ARGUMENT_KEY_ON_CONTINUE_CLICK_LISTENER);
        mOnBackClickListener = (OnBackClickListener) args.getSerializable(ARGUMENT_KEY_ON_BACK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_new_toilet_declaration, null, false);
        Button btnContinue = (Button) view.findViewById(R.id.btn_continue);
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        mDialog = builder.create();
        // Both listeners are required. If either is null, both buttons stay without handlers.
        if (mOnContinueClickListener != null && mOnBackClickListener != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single handler serves both buttons, dispatching by view id. Other ids are
                    // ignored.
                    int id = v.getId();
                    switch (id) {
                        case R.id.btn_continue: {
                            mOnContinueClickListener.onClick(mDialog);
                            break;
                        }
                        case R.id.btn_back: {
                            mOnBackClickListener.onClick(mDialog);
                            break;
                        }
                    }
                }
            };
            btnContinue.setOnClickListener(onClickListener);
            btnBack.setOnClickListener(onClickListener);
        }
        return mDialog;
    }
}
