/*
 * Shows a form for reporting feedback about one Toilet and posts it to the feedback-submit
 * endpoint through Ion. newInstance puts the toilet in the arguments and commits a replace
 * transaction. onCreate reads the toilet back, and onViewCreated binds four text fields and the
 * submit button to a shared click listener. On submit the listener needs a toilet id and non-empty
 * content, and sends all four fields as body parameters. A result opens a success dialog in the
 * child fragment manager whose OK button clears the fields and pops the activity back stack;
 * activity and permission results are passed on to child fragments.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.server.Api;
import com.raltavik.toiletrush.server.Parameters;
import com.raltavik.toiletrush.server.Results;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.dialogs.ReportSuccessDialogFragment;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.List;

public class ReportToiletFragment extends Fragment {

	protected final static String ARGUMENT_KEY_TOILET = "Toilet";

	/**
	 * Key that onCreate reads the toilet from in the saved-instance bundle; a toilet found in the
	 * arguments replaces that value.
	 */
	protected final static String EXTRA_STATE_KEY_TOILET = "StateToilet";

	private final static String TAG = ReportToiletFragment.class.getSimpleName();

	/**
	 * Cached in onCreate and used by the click listener and the network callback for toasts, the
	 * request context and the running check.
	 */
	private MainActivity mMainActivity;

	private Toilet mToilet;

	private EditText mFieldName;

	private EditText mFieldPhone;

	private EditText mFieldEmail;

	private EditText mFieldContent;

	/**
	 * The activity's manager, popped after a successful report to return to the previous screen.
	 */
	private FragmentManager mActivityFragmentManager;

	/**
	 * The child manager that hosts the success dialog, which is why results are forwarded to its
	 * fragments below.
	 */
	private FragmentManager mSelfFragmentManager;

	/**
	 * Kept so that a response arriving while the dialog is visible does not open a second one.
	 */
	private ReportSuccessDialogFragment mSuccessDialog;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_submit:

					// Hides the keyboard before the fields are read and any toast or dialog
					// appears.
					hideKeyboard();

					String strFieldName = null;
					String strFieldPhone = null;
					String strFieldEmail = null;
					String strFieldContent = null;

					// If reading any field throws, it and the fields after it stay null and are
					// replaced by empty strings below, so no body parameter is ever null.
					try {
						strFieldName = mFieldName.getEditableText().toString();
						strFieldPhone = mFieldPhone.getEditableText().toString();
						strFieldEmail = mFieldEmail.getEditableText().toString();
						strFieldContent = mFieldContent.getEditableText().toString();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (strFieldName == null) {
						strFieldName = new String();
					}

					if (strFieldPhone == null) {
						strFieldPhone = new String();
					}

					if (strFieldEmail == null) {
						strFieldEmail = new String();
					}

					if (strFieldContent == null) {
						strFieldContent = new String();
					}

					Log.d(TAG, "name: " + strFieldName);
					Log.d(TAG, "phone: " + strFieldPhone);
					Log.d(TAG, "email: " + strFieldEmail);
					Log.d(TAG, "content: " + strFieldContent);

					// Content is the only required field; name, phone and email may be empty. For
					// example, an empty content string takes the else branch, which focuses the
					// content field and shows the required-content toast without sending anything.
					if (mToilet != null && mToilet.getId() != null && !mToilet.getId().isEmpty() && strFieldContent != null && !strFieldContent.isEmpty()) {

						FutureCallback<JsonObject> futureCallback = new FutureCallback<JsonObject>() {

							@Override
							public void onCompleted(Exception e, JsonObject jsonObject) {
								// A failed request is logged with the endpoint URL; when no JSON
								// object came back, the final else shows the error toast.
								if (e != null) {
									Log.e(TAG, Api.GetApi(Api.FEEDBACK_SUBMIT).toString(), e);
								}

								if (jsonObject != null) {

									try {
										// The three keys are checked independently, so a response
										// with both an error code and an error message shows two
										// toasts. None of them stops the result check that
										// follows.
										if (jsonObject.has(Results.ERROR_CODE) && !jsonObject.get(Results.ERROR_CODE).isJsonNull()) {
											// error code
											String strErrorCode = jsonObject.get(Results.ERROR_CODE).getAsString();

											Log.e(TAG, "Error Code: " + strErrorCode);

											Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
										}

										if (jsonObject.has(Results.ERROR_MESSAGE) && !jsonObject.get(Results.ERROR_MESSAGE).isJsonNull()) {
											// error message
											String strErrorMessage = jsonObject.get(Results.ERROR_MESSAGE).getAsString();

											Log.e(TAG, "Error Message: " + strErrorMessage);

											Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
										}

										if (jsonObject.has(Results.ACTION_TYPE) && !jsonObject.get(Results.ACTION_TYPE).isJsonNull()) {
											// action type
											String strActionType = jsonObject.get(Results.ACTION_TYPE).getAsString();

											Log.w(TAG, "Action Type: " + strActionType);

											Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
										}

									} catch (Exception ex) {
										ex.printStackTrace();
									}

									try {
										// Gson's get returns null for a missing key, so a response
										// without a result member throws here and is caught below,
										// which shows the error toast.
										if (!jsonObject.get(Results.RESULT).isJsonNull()) {
											// result
											ReportSuccessDialogFragment.OnOkClickListener onOkClickListener = new ReportSuccessDialogFragment.OnOkClickListener() {

												private static final long serialVersionUID = 6434068463919999265L;

												@Override
												public void onClick(Dialog dialog) {
													// 回報成功後，清除所有欄位
													mFieldName.setText(new String());
													mFieldPhone.setText(new String());
													mFieldEmail.setText(new String());
													mFieldContent.setText(new String());

													// Dialog dismiss
													dialog.dismiss();

													// 自動返回上一頁
													mActivityFragmentManager.popBackStack();
												}
											};

											// A new dialog is created only while the activity
											// reports running and no earlier dialog is visible.
											if (mMainActivity.isRunning() && (mSuccessDialog == null || !mSuccessDialog.isVisible())) {
												mSuccessDialog = ReportSuccessDialogFragment.newInstance(mSelfFragmentManager, onOkClickListener);
											}
										} else {
											Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
									}

								} else {
									Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
								}
							}
						};

						// Sends the toilet id and the four field values as body parameters; the
						// callback above handles the JSON reply.
						Ion.with(mMainActivity)
								.load(Api.GetApi(Api.FEEDBACK_SUBMIT).toString())
								.setBodyParameter(Parameters.Submit.ID, mToilet.getId())
								.setBodyParameter(Parameters.Submit.USERNAME, strFieldName)
								.setBodyParameter(Parameters.Submit.PHONE, strFieldPhone)
								.setBodyParameter(Parameters.Submit.EMAIL, strFieldEmail)
								.setBodyParameter(Parameters.Submit.COMMENT, strFieldContent)
								.asJsonObject()
								.setCallback(futureCallback);
					} else {
						mFieldContent.requestFocus();

						Toast.makeText(mMainActivity, R.string.toast_report_required_content, Toast.LENGTH_LONG).show();
					}

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Returns the new fragment even when building the transaction throws, and null only if
	 * construction itself fails. With addToBackStack true, pressing back returns to the fragment
	 * that was replaced.
	 */
	public static ReportToiletFragment newInstance(Toilet toilet, FragmentManager fragmentManager,
	                                               int containerViewId, boolean addToBackStack) {
		ReportToiletFragment reportToiletFragment = null;

		try {
			reportToiletFragment = new ReportToiletFragment();

			Bundle arguments = new Bundle();

			arguments.putSerializable(ARGUMENT_KEY_TOILET, toilet);

			reportToiletFragment.setArguments(arguments);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.replace(containerViewId, reportToiletFragment, TAG);

			if (addToBackStack) {
				fragmentTransaction.addToBackStack(null);
			}

			// Any exception here is swallowed, so the caller gets the fragment without knowing
			// whether it was shown.
			fragmentTransaction.commit();
		} catch (Exception ex) {
		}

		return reportToiletFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to each child fragment, skipping null entries in the list returned
		// by getFragments.
		List<Fragment> fragments = getChildFragmentManager().getFragments();

		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);

				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Same forwarding as for activity results, here for permission results.
		List<Fragment> fragments = getChildFragmentManager().getFragments();

		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);

				if (fragment != null) {
					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast needs the host to be MainActivity; any other activity throws
		// ClassCastException.
		mMainActivity = (MainActivity) getActivity();

		mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
		mSelfFragmentManager = getChildFragmentManager();

		if (savedInstanceState != null) {
			mToilet = (Toilet) savedInstanceState.getSerializable(EXTRA_STATE_KEY_TOILET);
		}

		// Read after the saved state, so the toilet from the arguments wins when both are present.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mToilet = (Toilet) bundle.getSerializable(ARGUMENT_KEY_TOILET);
		}

		// Only warns; with no toilet, each later submit takes the required-content branch and
		// sends nothing.
		if (mToilet == null) {
			Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		// The fragment manager attaches the view itself, hence attachToRoot is false.
		return inflater.inflate(R.layout.fragment_report_toilet, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.report_toilet_fragment_toolbar);

		mFieldName = (EditText) view.findViewById(R.id.field_name);
		mFieldPhone = (EditText) view.findViewById(R.id.field_phone);
		mFieldEmail = (EditText) view.findViewById(R.id.field_email);
		mFieldContent = (EditText) view.findViewById(R.id.field_content);

		Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);

		// The fragment's toolbar becomes the activity's action bar, so the title and logo are then
		// set through the activity.
		mMainActivity.setSupportActionBar(toolbar);

		btnSubmit.setOnClickListener(mOnClickListener);

		ActionBar actionBar = mMainActivity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(new String());
			actionBar.setLogo(R.drawable.icon_title);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard when the fragment leaves the screen.
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	/**
	 * Calls the hide helper once for each field, because any of the four may hold focus.
	 */
	private void hideKeyboard() {
		Utilities.hideSoftKeyboard(mMainActivity, mFieldName);
		Utilities.hideSoftKeyboard(mMainActivity, mFieldPhone);
		Utilities.hideSoftKeyboard(mMainActivity, mFieldEmail);
		Utilities.hideSoftKeyboard(mMainActivity, mFieldContent);
	}
}
