/*
 * Wraps the Google Play services error dialog for a given error code in a DialogFragment, and
 * reports each dismissal to an optional Serializable listener. newInstance stores the code and the
 * listener in the arguments and shows the dialog. Any exception there is only printed, and the
 * caller gets no instance back. onCreate restores both values and the activity before
 * onCreateDialog asks GooglePlayServicesUtil for the dialog.
 */
package com.raltavik.toiletrush.ui.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.raltavik.toiletrush.utilities.DefaultValue;

import java.io.Serializable;

public class GooglePlayServicesErrorDialogFragment extends DialogFragment {

    private static final String TAG = "GooglePlayServicesErrorDialogFragment";

    public static final String ARGUMENT_KEY_ERROR_CODE = "ErrorCode";
    public static final String ARGUMENT_KEY_ON_DIALOG_DISMISSED_LISTENER = "OnDialogDismissedListener";

    /**
     * Cached in onCreate so that onCreateDialog can hand the activity to GooglePlayServicesUtil.
     */
    private Activity mActivity;

    private int mErrorCode;
    private OnDialogDismissedListener mListener;

    public interface OnDialogDismissedListener extends Serializable {
        public void onDialogDismissed();
    }

    public GooglePlayServicesErrorDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Returns nothing. If show fails, for example because the fragment manager throws, the
     * exception is printed and no dialog appears.
     */
    public static void newInstance(int errorCode, OnDialogDismissedListener listener, FragmentManager fragmentManager) {
        try {
            GooglePlayServicesErrorDialogFragment newInstance = new GooglePlayServicesErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARGUMENT_KEY_ERROR_CODE, errorCode);
            args.putSerializable(ARGUMENT_KEY_ON_DIALOG_DISMISSED_LISTENER, listener);
            newInstance.setArguments(args);
            newInstance.show(fragmentManager, TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        // Falls back to 0 when the code key is missing.
        mErrorCode = args.getInt(ARGUMENT_KEY_ERROR_CODE, 0);
        mListener = (OnDialogDismissedListener) args.getSerializable(ARGUMENT_KEY_ON_DIALOG_DISMISSED_LISTENER);
    }

    /**
     * Passes DefaultValue.GOOGLE_REQUEST_RESOLVE_ERROR as the request code, so any result from the
     * resolution flow can be matched by that code.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the error dialog from Google Play services
        return GooglePlayServicesUtil.getErrorDialog(mErrorCode, mActivity, DefaultValue.GOOGLE_REQUEST_RESOLVE_ERROR);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass removes this fragment, so the dialog does not come back when the
        // activity is recreated. The listener is optional. It hears every dismissal, whatever the
        // cause.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
