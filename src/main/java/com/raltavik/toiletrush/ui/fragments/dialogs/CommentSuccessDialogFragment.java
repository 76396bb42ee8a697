/*
 * Shows a dialog built from a custom layout with a single OK button, and sends its tap to a
 * listener supplied by the caller. The listener receives the dialog, because nothing here
 * dismisses it. newInstance stores the listener in the arguments and shows the dialog at once.
 * onCreate restores the listener before onCreateDialog wires the button.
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

public class CommentSuccessDialogFragment extends DialogFragment {

    private static final String TAG = "CommentSuccessDialogFragment";

    /**
     * The only argument key. Its listener must be Serializable to be stored in the Bundle.
     */
    private static final String ARGUMENT_KEY_ON_OK_CLICK_LISTENER = "OnOKClickListener";

    /**
     * Kept so the OK handler passes the dialog that onCreateDialog returned.
     */
    private Dialog mDialog;

    private OnOkClickListener mOnOkClickListener;

    public interface OnOkClickListener extends Serializable {
        public void onClick(Dialog dialog);
    }

    public CommentSuccessDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Shows the dialog under TAG immediately and returns the shown instance.
     */
    public static CommentSuccessDialogFragment newInstance(FragmentManager fragmentManager, OnOkClickListener onOkClickListener) {
        CommentSuccessDialogFragment newInstance = new CommentSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER, onOkClickListener);
        newInstance.setArguments(args);
        newInstance.show(fragmentManager, TAG);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A null or missing listener leaves the OK button without a handler.
        mOnOkClickListener = (OnOkClickListener) args.getSerializable(ARGUMENT_KEY_ON_OK_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_comment_success, null, false);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        mDialog = builder.create();
        // With no listener, the button does nothing on a tap.
        if (mOnOkClickListener != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.btn_ok: {
                            mOnOkClickListener.onClick(mDialog);
                            break;
                        }
                    }
                }
            };
            btnOk.setOnClickListener(onClickListener);
        }
        return mDialog;
    }
}
