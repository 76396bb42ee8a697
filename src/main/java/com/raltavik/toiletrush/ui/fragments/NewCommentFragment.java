/*
 * Shows a form for reviewing one toilet and posts it to the server. A static factory puts the
 * toilet into the fragment's arguments and swaps the fragment into a container. onCreate reads the
 * toilet back, onViewCreated wires the views and shows only the type buttons the toilet supports,
 * and onResume hides the rating bars when touch exploration is on. Listeners copy the chosen type
 * and each rating into fields as the user changes them. The submit click reads the text fields,
 * checks them and sends everything with Ion; the JSON reply then shows either error toasts or a
 * success dialog.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.server.Api;
import com.raltavik.toiletrush.server.Parameters;
import com.raltavik.toiletrush.server.Results;
import com.raltavik.toiletrush.server.Values;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.dialogs.CommentSuccessDialogFragment;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.List;

public class NewCommentFragment extends Fragment {

    /**
     * Bundle keys: the first keeps the toilet across recreation, and the second carries it from
     * newInstance into onCreate.
     */
    private static final String EXTRA_STATE_KEY_TOILET = "StateToilet";
    private static final String ARGUMENT_KEY_TOILET = "Toilet";

    /**
     * Builds the fragment, stores the toilet in its arguments and commits a replace into the given
     * container under TAG. A null toilet returns null and commits nothing. If the transaction
     * throws, the stack trace is printed and the fragment already built is still returned, so a
     * non-null result does not prove it was added.
     */
    public static NewCommentFragment newInstance(Toilet toilet, FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        if (toilet == null) {
            return null;
        }

        NewCommentFragment fragment = null;
        try {
            fragment = new NewCommentFragment();

            Bundle args = new Bundle();
            args.putSerializable(ARGUMENT_KEY_TOILET, toilet);
            fragment.setArguments(args);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Views kept from onViewCreated. The submit click reads the text fields, and the success
     * dialog and hideKeyboard use them to clear input and close the keyboard.
     */
    private EditText mFieldName;
    private RadioButton mRadioTypeMale;
    private RadioButton mRadioTypeFemale;
    private RadioButton mRadioTypeDisabled;
    private EditText mFieldWaitingTime;
    private LinearLayout mContainerNewCommentRating;
    private EditText mFieldComment;

    /**
     * Set in onCreate and used by every later step. The cast requires the host activity to be
     * MainActivity.
     */
    private MainActivity mMainActivity = null;
    private FragmentManager mActivityFragmentManager = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed on to each child fragment, because a request started by a child would
        // otherwise stop at this fragment. The list can be null or hold null slots, so both are
        // skipped.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList == null) {
            return;
        }
        for (int i=0;i<fragmentList.size();i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment == null) {
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same forwarding as onActivityResult, here for permission replies to requests started by
        // child fragments.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList == null) {
            return;
        }
        for (int i=0;i<fragmentList.size();i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment == null) {
                continue;
            }
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainActivity = (MainActivity) getActivity();
        // The activity's fragment manager, not the child manager, is used later for the success
        // dialog and the back-stack pop.
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();

        if (savedInstanceState != null) {
            mToilet = (Toilet) savedInstanceState.getSerializable(EXTRA_STATE_KEY_TOILET);
        }

        // Arguments are read after saved state, so when both hold a toilet the argument wins.
        // Saved state only fills in when there are no arguments.
        Bundle args = getArguments();
        if (args != null) {
            mToilet = (Toilet) args.getSerializable(ARGUMENT_KEY_TOILET);
        }

        // With no toilet the screen still builds, but an error toast shows and every submit later
        // returns without sending.
        if (mToilet == null) {
            Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_new_comment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.new_comment_fragment_toolbar);

        mFieldName = (EditText) view.findViewById(R.id.field_name);

        RadioGroup radioGroupType = (RadioGroup) view.findViewById(R.id.radiogroup_type);
        mRadioTypeMale = (RadioButton) view.findViewById(R.id.radio_type_male);
        mRadioTypeFemale = (RadioButton) view.findViewById(R.id.radio_type_female);
        mRadioTypeDisabled = (RadioButton) view.findViewById(R.id.radio_type_disabled);

        mFieldWaitingTime = (EditText) view.findViewById(R.id.field_waiting_time);

        mContainerNewCommentRating = (LinearLayout) view.findViewById(R.id.container_new_comment_rating);
        RatingBar ratingBarOutlook = (RatingBar) view.findViewById(R.id.ratingbar_outlook);
        RatingBar ratingBarFacilities = (RatingBar) view.findViewById(R.id.ratingbar_facilities);
        RatingBar ratingBarLighting = (RatingBar) view.findViewById(R.id.ratingbar_lighting);
        RatingBar ratingBarSize = (RatingBar) view.findViewById(R.id.ratingbar_size);
        RatingBar ratingBarClean = (RatingBar) view.findViewById(R.id.ratingbar_clean);
        RatingBar ratingBarVentilation = (RatingBar) view.findViewById(R.id.ratingbar_ventilation);
        RatingBar ratingBarConvenience = (RatingBar) view.findViewById(R.id.ratingbar_convenience);

        mFieldComment = (EditText) view.findViewById(R.id.field_comment);

        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // One listener serves all seven bars and tells them apart by view id.
        radioGroupType.setOnCheckedChangeListener(mOnCheckedChangeListener);
        ratingBarOutlook.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarFacilities.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarLighting.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarSize.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarClean.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarVentilation.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        ratingBarConvenience.setOnRatingBarChangeListener(mOnRatingBarChangeListener);

        btnSubmit.setOnClickListener(mOnClickListener);

        // set default visibility
        mRadioTypeMale.setVisibility(View.GONE);
        mRadioTypeFemale.setVisibility(View.GONE);
        mRadioTypeDisabled.setVisibility(View.GONE);

        // Only the types the toilet offers become selectable. If it offers none, no button is
        // visible, mType stays null and every submit stops at the type check.
        if (mToilet != null) {
            if (mToilet.isMaleToilet()) {
                mRadioTypeMale.setVisibility(View.VISIBLE);
            }
            if (mToilet.isFemaleToilet()) {
                mRadioTypeFemale.setVisibility(View.VISIBLE);
            }
            if (mToilet.isDisabledToilet()) {
                mRadioTypeDisabled.setVisibility(View.VISIBLE);
            }
        }

        // The fragment's own toolbar becomes the activity's action bar. Its title is set to an
        // empty string so only the logo shows.
        mMainActivity.setSupportActionBar(toolbar);

        final ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }

        // Hidden here and decided in onResume, which runs after this and again each time the
        // screen comes back.
        mContainerNewCommentRating.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            outState = new Bundle();
        }
        // Only the toilet is written to the bundle; the type and rating fields are not.
        outState.putSerializable(EXTRA_STATE_KEY_TOILET, mToilet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // check accessibility to hide rating bar or not
        boolean enabled = false;
        if (getActivity() != null) {
            AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Touch exploration must be on, not just any accessibility service. With the bars
            // hidden, all seven ratings keep their last value (0 if never set) and are sent like
            // that.
            if (am != null && am.isEnabled() && am.isTouchExplorationEnabled()) {
                enabled = true;
            }
        }
        if (enabled) {
            mContainerNewCommentRating.setVisibility(View.GONE);
        }
        else {
            mContainerNewCommentRating.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is closed and a visible success dialog is dismissed, so neither is left
        // over when the fragment comes back.
        hideKeyboard();
        if (mSuccessDialog != null && mSuccessDialog.isVisible()) {
            mSuccessDialog.dismiss();
        }
    }

    /**
     * Class simple name, used both as the fragment transaction tag and as the log tag.
     */
    private static final String TAG = NewCommentFragment.class.getSimpleName();

    private Toilet mToilet = null;
    /**
     * Ratings start at 0 and are sent as float text, so an untouched bar posts "0.0" and three and
     * a half stars post "3.5".
     */
    private float mRatingOutlook = 0;
    private float mRatingFacilities = 0;
    private float mRatingLighting = 0;
    private float mRatingSize = 0;
    private float mRatingClean = 0;
    private float mRatingVentilation = 0;
    private float mRatingConvenience = 0;

    /**
     * Gender value from Values.Gender set by the radio group. It is null until the user picks a
     * type, and submit refuses to send while it is null or empty.
     */
    private String mType = null;

    /**
     * Asks to hide the keyboard for each of the three text fields, so it works whichever one has
     * focus. Called before every rating, type or submit action.
     */
    private void hideKeyboard() {
        Utilities.hideSoftKeyboard(mMainActivity, mFieldName);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldWaitingTime);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldComment);
    }

    private RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            hideKeyboard();
            // A bar whose id matches no case is ignored.
            switch (ratingBar.getId()) {
                case R.id.ratingbar_outlook: {
                    // Every change is stored, also a rating that the bar restores after the
                    // fragment is recreated, so what the bars show is what is sent.
                    mRatingOutlook = rating;
                }
                break;
                case R.id.ratingbar_facilities: {
                    mRatingFacilities = rating;
                }
                break;
                case R.id.ratingbar_lighting: {
                    mRatingLighting = rating;
                }
                break;
                case R.id.ratingbar_size: {
                    mRatingSize = rating;
                }
                break;
                case R.id.ratingbar_clean: {
                    mRatingClean = rating;
                }
                break;
                case R.id.ratingbar_ventilation: {
                    mRatingVentilation = rating;
                }
                break;
                case R.id.ratingbar_convenience: {
                    mRatingConvenience = rating;
                }
                break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            hideKeyboard();
            // Only the type group is handled. A checkedId with no matching case, such as -1 when
            // the group is cleared, leaves mType as it was.
            switch (group.getId()) {
                case R.id.radiogroup_type: {
                    switch (checkedId) {
                        case R.id.radio_type_male: {
                            mType = Values.Gender.MALE;
                        }
                        break;
                        case R.id.radio_type_female: {
                            mType = Values.Gender.FEMALE;
                        }
                        break;
                        case R.id.radio_type_disabled: {
                            mType = Values.Gender.DISABLED;
                        }
                        break;
                    }
                }
                break;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit: {
                    hideKeyboard();
                    String name = null;
                    String waitingTimeString = null;
                    String comment = null;
                    try {
                        // If reading a field throws, the catch leaves that value and those after
                        // it null, and the null checks below turn each one into an empty string.
                        name = mFieldName.getEditableText().toString();
                        waitingTimeString = mFieldWaitingTime.getEditableText().toString();
                        comment = mFieldComment.getEditableText().toString();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (name == null) {
                        name = new String();
                    }
                    if (waitingTimeString == null) {
                        waitingTimeString = new String();
                    }
                    // Text that is not a number, or is outside int range, counts as no waiting time,
                    // so "12a" or "99999999999" is rejected below like empty text.
                    int waitingTime = 0;
                    try {
                        // For example "15" gives 15, which is later posted as "15".
                        waitingTime = Integer.parseInt(waitingTimeString);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        waitingTimeString = new String();
                    }
                    if (comment == null) {
                        comment = new String();
                    }

                    // Debug log of every value about to be sent. It is written before validation,
                    // so it also appears for rejected input.
                    Log.d(TAG, "name: " + name);
                    Log.d(TAG, "mType: " + mType);
                    Log.d(TAG, "waitingTime: " + waitingTime);
                    Log.d(TAG, "mRatingOutlook: " + mRatingOutlook);
                    Log.d(TAG, "mRatingFacilities: " + mRatingFacilities);
                    Log.d(TAG, "mRatingLighting: " + mRatingLighting);
                    Log.d(TAG, "mRatingSize: " + mRatingSize);
                    Log.d(TAG, "mRatingClean: " + mRatingClean);
                    Log.d(TAG, "mRatingVentilation: " + mRatingVentilation);
                    Log.d(TAG, "mRatingConvenience: " + mRatingConvenience);
                    Log.d(TAG, "comment: " + comment);

                    // Checks run in this order and each one stops at the first failure. No toilet
                    // id returns silently. No type focuses the male button and shows a toast. No
                    // waiting time focuses that field and shows a toast. The name and comment may
                    // be empty.
                    if (mToilet == null || mToilet.getId() == null) {
                        return;
                    }
                    if (mType == null || mType.isEmpty()) {
                        mRadioTypeMale.requestFocus();
                        Toast.makeText(mMainActivity, R.string.toast_type_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (waitingTimeString == null || waitingTimeString.isEmpty()) {
                        mFieldWaitingTime.requestFocus();
                        Toast.makeText(mMainActivity, R.string.toast_waiting_minutes_required, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Handles the reply. A transport error is only logged; what the user sees
                    // depends on result, and a null result gives a generic error toast.
                    FutureCallback<JsonObject> jsonObjectFutureCallback = new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Log.e(TAG, Api.GetApi(Api.FEEDBACK_SUBMIT).toString(), e);
                            }
                            if (result != null) {
                                try {
                                    // A missing key is passed over. Each present field shows
                                    // its own toast, so up to three can appear.
                                    if (result.has(Results.ERROR_CODE) && !result.get(Results.ERROR_CODE).isJsonNull()) {
                                        String errorCode = result.get(Results.ERROR_CODE).getAsString();
                                        Log.e(TAG, "Error Code: " + errorCode);
                                        Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                    }
                                    if (result.has(Results.ERROR_MESSAGE) && !result.get(Results.ERROR_MESSAGE).isJsonNull()) {
                                        String errorMessage = result.get(Results.ERROR_MESSAGE).getAsString();
                                        Log.e(TAG, "Error Message: " + errorMessage);
                                        Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                    }
                                    if (result.has(Results.ACTION_TYPE) && !result.get(Results.ACTION_TYPE).isJsonNull()) {
                                        String actionType = result.get(Results.ACTION_TYPE).getAsString();
                                        Log.w(TAG, "Action Type: " + actionType);
                                        Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception e1) {
                                    // A failure in the error-key checks is printed and does not
                                    // stop the result check that follows.
                                    e1.printStackTrace();
                                }
                                try {
                                    // Success means the result key holds a non-null value. Gson's
                                    // get returns null for a missing key, so this call then
                                    // throws, and the catch below shows the error toast instead.
                                    if (!result.get(Results.RESULT).isJsonNull()) {
                                        CommentSuccessDialogFragment.OnOkClickListener onOkClickListener = new CommentSuccessDialogFragment.OnOkClickListener() {

                                            private static final long serialVersionUID = -8011880093111196543L;

                                            @Override
                                            public void onClick(Dialog dialog) {
                                                mFieldName.setText(new String());
                                                mFieldWaitingTime.setText(new String());
                                                mFieldComment.setText(new String());
                                                mRadioTypeMale.setVisibility(View.GONE);
                                                mRadioTypeFemale.setVisibility(View.GONE);
                                                mRadioTypeDisabled.setVisibility(View.GONE);
                                                dialog.dismiss();
                                                mActivityFragmentManager.popBackStack();
                                            }
                                        };
                                        // The dialog is created only while the activity is running
                                        // and no success dialog is already visible, so a repeated
                                        // reply does not stack a second one. Otherwise nothing is
                                        // shown for the success.
                                        if (mMainActivity.isRunning() && (mSuccessDialog == null || !mSuccessDialog.isVisible())) {
                                            mSuccessDialog = CommentSuccessDialogFragment.newInstance(mActivityFragmentManager, onOkClickListener);
                                        }
                                    }
                                    else {
                                        Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                    Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // Every value is sent as text. WaitTime uses the parsed int, so empty or bad
                    // text never gets here.
                    Ion.with(mMainActivity).load(Api.GetApi(Api.COMMENT_SUBMIT).toString())
                            .setBodyParameter(Parameters.LANGUAGE, getString(R.string.value_lang))
                            .setBodyParameter(Parameters.Submit.ID, mToilet.getId())
                            .setBodyParameter(Parameters.Submit.USERNAME, name)
                            .setBodyParameter(Parameters.Submit.GENDER, mType)
                            .setBodyParameter(Parameters.Submit.WAIT_TIME, waitingTime+"")
                            .setBodyParameter(Parameters.Submit.SCORE_OUTLOOK, mRatingOutlook+"")
                            .setBodyParameter(Parameters.Submit.SCORE_FACILITY, mRatingFacilities+"")
                            .setBodyParameter(Parameters.Submit.SCORE_LIGHT, mRatingLighting+"")
                            .setBodyParameter(Parameters.Submit.SCORE_SIZE, mRatingSize+"")
                            .setBodyParameter(Parameters.Submit.SCORE_CLEAN, mRatingClean+"")
                            .setBodyParameter(Parameters.Submit.SCORE_VENTILATION, mRatingVentilation+"")
                            .setBodyParameter(Parameters.Submit.SCORE_CONVENIENCE, mRatingConvenience+"")
                            .setBodyParameter(Parameters.Submit.COMMENT, comment)
                            .asJsonObject()
                            .setCallback(jsonObjectFutureCallback);
                }
                break;
            }
        }
    };

    /**
     * Last success dialog created. It is checked before another one is made and dismissed in
     * onPause.
     */
    private CommentSuccessDialogFragment mSuccessDialog = null;

}
