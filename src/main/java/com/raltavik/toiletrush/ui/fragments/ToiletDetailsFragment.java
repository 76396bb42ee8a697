/*
 * Shows the details of one Toilet on a full-screen fragment and routes the report and comment
 * actions to other screens. newInstance puts the toilet in the fragment's arguments and commits a
 * replace transaction. onCreate reads the toilet back and sends an analytics screen view, and
 * onViewCreated binds the views, hides the optional ones and calls displayToilet to fill in text,
 * icons, ratings, waiting times and TalkBack descriptions. The online and comment flags are read
 * only by displayToilet and the shared click listener, so they must be set before the view is
 * created to change the layout. Dialogs go on the child fragment manager, while follow-up screens
 * replace the activity's main container.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.ToiletRushApplication;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.dialogs.ReportDialogFragment;
import com.raltavik.toiletrush.ui.fragments.dialogs.ReportDisabledDialogFragment;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.Utilities;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ToiletDetailsFragment extends Fragment {
	/**
	 * Used both as the transaction tag in newInstance and as the log tag.
	 */
	private static final String TAG = "ToiletDetailsFragment";
	/**
	 * Arguments key for the serialized Toilet, written by newInstance and read in onCreate.
	 */
	protected static final String ARGUMENT_KEY_TOILET = "Toilet";
	/**
	 * Saved-state key for the Toilet, written in onSaveInstanceState and read in onCreate.
	 */
	protected static final String EXTRA_STATE_KEY_TOILET = "StateToilet";

	// Fragment controllers
	private FragmentManager mActivityFragmentManager;
	/**
	 * The child manager holds this fragment's dialogs, while mActivityFragmentManager holds the
	 * screens that replace main_activity_container.
	 */
	private FragmentManager mSelfFragmentManager;

	// Parent Activity
	private MainActivity mMainActivity;
	
	// UI components
	private TextView mTxtToiletName,
						mTxtToiletAddress,
						mTxtToiletDistance,
						mTxtTypeNone,
						mTxtFacilitiesNone,
						mTxtToiletCategory,
						mTxtToiletRemarks,
						mTxtToiletKeyRetrievalMethod,
						mTxtToiletSource,
						mTxtToiletLastUpdate,
						mTxtWaitingTimeMale,
						mTxtWaitingTimeFemale;
	private Button 	mBtnReport,
						mBtnComment;
	private LinearLayout	mLinearLayoutOnline,
							mBtnShowComments,
							mLinearLayoutKeyRetrievalMethod,
							mWaitingTimeContainer;
	private FrameLayout mMapsContainer;
	private ImageView mIconTypeMale,
						mIconTypeFemale,
						mIconTypeDisabled,
						mIconFacilitiesPaper,
						mIconFacilitiesBaby,
						mIconFacilitiesShower,
						mIconFacilitiesWater,
						mImgMaleWaitingTime,
						mImgFemaleWaitingTime;
	private RatingBar	mRatingBarOverall,
						mRatingBarLighting,
						mRatingBarFacilities,
						mRatingBarOutlook,
						mRatingBarSize,
						mRatingBarClean,
						mRatingBarVentilation,
						mRatingBarConvenience;
	
	// Context
	private Toilet mToilet;
	
	// Connection status
	private boolean mIsOnline = false;
	/**
	 * Only matters when mIsOnline is true, where it decides whether the comments row is shown and
	 * clickable.
	 */
	private boolean mIsDownloadComments = false;

	/**
	 * Create new instance of ToiletDetailsFragment.
	 *
	 * @param toilet Toilet.
	 * @param fManager FragmentManager to attach to.
	 * @param containerViewId View ID as fragment container.
	 * @param addToBackStack Indicate if adding this instance to the FragmentManager back stack.
	 * @return New instance of ToiletDetailsFragment.
	 */
	public static ToiletDetailsFragment newInstance(Toilet toilet, FragmentManager fManager, int containerViewId, boolean addToBackStack) {
		// Stays null when toilet is null, so callers must check the result before using it.
		ToiletDetailsFragment tdFragment = null;
		
		// A null toilet builds no fragment and commits no transaction.
		if (toilet != null) {
			try {
				tdFragment= new ToiletDetailsFragment();

				// Passing toilet by arguments
				Bundle args = new Bundle();
				// The toilet is passed as a Serializable argument so the fragment can rebuild it
				// when it is recreated.
				args.putSerializable(ARGUMENT_KEY_TOILET, toilet);
				tdFragment.setArguments(args);
				
				FragmentTransaction transaction = fManager.beginTransaction();
				// replace removes whatever fragment currently sits in containerViewId.
				transaction.replace(containerViewId, tdFragment, TAG);
				// With a back stack entry, pressing back reverses the replace and brings back the
				// previous fragment.
				if (addToBackStack) {
					transaction.addToBackStack(null);
				}
				// commit is scheduled, not immediate, so onCreate and the later lifecycle calls
				// run after this method returns; any exception up to here is only printed.
				transaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return tdFragment;
	}
	
	/**
	 * Hands the result on to every child fragment, such as the dialogs shown on
	 * mSelfFragmentManager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both the list and its entries are checked for null before dispatch.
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
	
	/**
	 * Same fan-out as onActivityResult, but for permission results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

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

	/**
	 * Caches the host activity and both fragment managers, then loads the toilet and reports the
	 * screen view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes the host is always MainActivity; any other host throws
		// ClassCastException here.
		mMainActivity = (MainActivity) getActivity();
		mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
		mSelfFragmentManager = getChildFragmentManager();
		
		// Retrieve toilet
		if (savedInstanceState != null) {
			// Saved state is read first, and the arguments below overwrite it whenever they exist;
			// since newInstance always sets arguments, the saved copy only counts when the
			// arguments are missing.
			mToilet = (Toilet) savedInstanceState.getSerializable(EXTRA_STATE_KEY_TOILET);
		}
		Bundle args = getArguments();
		if (args != null) {
			mToilet = (Toilet) args.getSerializable(ARGUMENT_KEY_TOILET);
		}
		// A missing toilet only shows a toast; the fragment still goes on, and onViewCreated skips
		// the display step.
		if (mToilet == null) {
			Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
		}

		// Google Analytics
		try {
			// Analytics sits in a try block so a tracker failure cannot stop the screen from
			// opening; the language sent is the default locale's toString, for example "en_US".
			Locale locale = Locale.getDefault();
			ToiletRushApplication application = (ToiletRushApplication) mMainActivity.getApplication();
			Tracker tracker = application.getTracker(ToiletRushApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName(getString(R.string.ga_screen_name_detail_page));
			tracker.setLanguage(locale.toString());
			// setNewSession marks a new analytics session each time this fragment is created.
			tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_toilet_details, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Setup action bar
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toilet_details_fragment_toolbar);
		// The toolbar becomes the activity's action bar each time the view is created; the title
		// is cleared and only the logo is shown.
		mMainActivity.setSupportActionBar(toolbar);
		ActionBar actionBar = mMainActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(new String());
			actionBar.setLogo(R.drawable.icon_title);
		}
		
		// Every ID looked up here must exist in fragment_toilet_details, otherwise the visibility
		// calls below throw NullPointerException.
		mTxtToiletName = (TextView) view.findViewById(R.id.txt_toilet_name);
		mTxtToiletDistance = (TextView) view.findViewById(R.id.txt_toilet_distance);
		mTxtToiletAddress = (TextView) view.findViewById(R.id.txt_toilet_address);
		mMapsContainer = (FrameLayout) view.findViewById(R.id.maps_container);
		mIconTypeMale = (ImageView) view.findViewById(R.id.icon_type_male);
		mIconTypeFemale = (ImageView) view.findViewById(R.id.icon_type_female);
		mIconTypeDisabled = (ImageView) view.findViewById(R.id.icon_type_disabled);
		mTxtTypeNone = (TextView) view.findViewById(R.id.txt_type_none);
		mIconFacilitiesPaper = (ImageView) view.findViewById(R.id.icon_facilities_paper);
		mIconFacilitiesBaby = (ImageView) view.findViewById(R.id.icon_facilities_baby);
		mIconFacilitiesShower = (ImageView) view.findViewById(R.id.icon_facilities_shower);
		mIconFacilitiesWater = (ImageView) view.findViewById(R.id.icon_facilities_drinking_water);
		mTxtFacilitiesNone = (TextView) view.findViewById(R.id.txt_facilities_none);
		mTxtToiletCategory = (TextView) view.findViewById(R.id.txt_toilet_category);
		mLinearLayoutOnline = (LinearLayout) view.findViewById(R.id.linearlayout_online);
		mBtnShowComments = (LinearLayout) view.findViewById(R.id.btn_display_comments);
		mRatingBarOverall = (RatingBar) view.findViewById(R.id.ratingbar_overall);
		mRatingBarOutlook = (RatingBar) view.findViewById(R.id.ratingbar_outlook);
		mRatingBarFacilities = (RatingBar) view.findViewById(R.id.ratingbar_facilities);
		mRatingBarLighting = (RatingBar) view.findViewById(R.id.ratingbar_lighting);
		mRatingBarSize = (RatingBar) view.findViewById(R.id.ratingbar_size);
		mRatingBarClean = (RatingBar) view.findViewById(R.id.ratingbar_clean);
		mRatingBarVentilation = (RatingBar) view.findViewById(R.id.ratingbar_ventilation);
		mRatingBarConvenience = (RatingBar) view.findViewById(R.id.ratingbar_convenience);
		mWaitingTimeContainer = (LinearLayout) view.findViewById(R.id.waiting_time_container);
		mImgMaleWaitingTime = (ImageView) view.findViewById(R.id.img_male_waiting_time);
		mImgFemaleWaitingTime = (ImageView) view.findViewById(R.id.img_female_waiting_time);
		mTxtWaitingTimeMale = (TextView) view.findViewById(R.id.txt_waiting_time_male);
		mTxtWaitingTimeFemale = (TextView) view.findViewById(R.id.txt_waiting_time_female);
		mTxtToiletRemarks = (TextView) view.findViewById(R.id.txt_toilet_remarks);
		mTxtToiletKeyRetrievalMethod = (TextView) view.findViewById(R.id.txt_key_retrieval_method);
		mLinearLayoutKeyRetrievalMethod = (LinearLayout) view.findViewById(R.id.linearlayout_key_retrieval_method);
		mTxtToiletSource = (TextView) view.findViewById(R.id.txt_source);
		mTxtToiletLastUpdate = (TextView) view.findViewById(R.id.txt_last_update);
		mBtnReport = (Button) view.findViewById(R.id.btn_report);
		mBtnComment = (Button) view.findViewById(R.id.btn_comment);
		
		// Initialize layout settings
		mMapsContainer.setVisibility(View.GONE);
		// displayToilet only ever turns type and facility icons on and never hides them, so these
		// GONE defaults are what keep absent types and facilities hidden.
		mLinearLayoutOnline.setVisibility(View.GONE);
		mBtnReport.setEnabled(true);
		mBtnComment.setVisibility(View.VISIBLE);
		mIconTypeMale.setVisibility(View.GONE);
		mIconTypeFemale.setVisibility(View.GONE);
		mIconTypeDisabled.setVisibility(View.GONE);
		mTxtTypeNone.setVisibility(View.GONE);
		mIconFacilitiesPaper.setVisibility(View.GONE);
		mIconFacilitiesBaby.setVisibility(View.GONE);
		mIconFacilitiesShower.setVisibility(View.GONE);
		mIconFacilitiesWater.setVisibility(View.GONE);
		mTxtFacilitiesNone.setVisibility(View.GONE);
		mLinearLayoutKeyRetrievalMethod.setVisibility(View.GONE);

		// Display toilet information
		if (mToilet != null) {
			// Views keep the defaults above when there is no toilet to show.
			displayToilet(mToilet);
		} else {
			Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pass-through lifecycle override with no extra behaviour.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Pass-through lifecycle override with no extra behaviour.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle args;
		if (outState != null) {
			args = outState;
		} else {
			args = new Bundle();
		}
		// Stores the current toilet, which onCreate reads back only when the arguments are
		// missing.
		args.putSerializable(EXTRA_STATE_KEY_TOILET, mToilet);
	}
	
	protected MainActivity getMainActivity() {
		return mMainActivity;
	}
	
	protected Toilet getToilet() {
		return mToilet;
	}
	
	/**
	 * This flag is read when displayToilet runs, so setting it after onViewCreated changes click
	 * handling but not what is visible.
	 */
	protected void setDownloadComments(boolean isDownloadComments) {
		mIsDownloadComments = isDownloadComments;
	}
	
	/**
	 * Same timing rule as setDownloadComments: it is read by displayToilet for layout and by the
	 * click listener on every click.
	 */
	protected void setOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	/**
	 * Show toilet information on UI.
	 * 
	 * @param toilet Toilet to be displayed.
	 */
	private void displayToilet(Toilet toilet) {
		// Guards direct calls; onViewCreated already checks for null before calling this.
		if (toilet == null)
			return ;

		// One DecimalFormat, built from a resource pattern, formats both the distance and the
		// waiting times.
		DecimalFormat df = new DecimalFormat(getString(R.string.distance_format));
		Resources res = mMainActivity.getResources();
		
		// Empty defaults clear the TextViews when the area name, distance or toilet name is
		// missing.
		String areaName = new String();
		String status = new String();
		String address = new String();
		
		// Display toilet name and status
		if (toilet.getAreaName() != null)
			areaName = toilet.getAreaName();
		// A distance of zero or less counts as unknown and leaves the distance text empty.
		if (toilet.getDistance() > 0) {
			double distance = toilet.getDistance();
			// For example, 1500.0 passes df.format(1.5) to the km string, while 800.0 and exactly
			// 1000.0 stay in the metre string.
			if (distance > 1000.0) {
				status = getString(R.string.txt_distance_km, df.format(distance / 1000.0));
			} else {
				status = getString(R.string.txt_distance_m, df.format(distance));
			}
		}
		// Display full toilet address on UI
		if (toilet.getToiletName() != null)
			address = toilet.getToiletName();
		
		mTxtToiletName.setText(areaName);
		mTxtToiletDistance.setText(status);
		mTxtToiletAddress.setText(address);
		
		// Display toilet type
		boolean hasType = false;
		// The "none" label appears only when all three type flags are false; otherwise each true
		// flag shows its own icon.
		if (toilet.isMaleToilet() || toilet.isFemaleToilet() || toilet.isDisabledToilet()) {
			hasType = true;
		}
		
		if (!hasType) {
			mTxtTypeNone.setVisibility(View.VISIBLE);
		} else {
			mTxtTypeNone.setVisibility(View.GONE);
			if (toilet.isMaleToilet()) {
				mIconTypeMale.setVisibility(View.VISIBLE);
			}
			if (toilet.isFemaleToilet()) {
				mIconTypeFemale.setVisibility(View.VISIBLE);
			}
			if (toilet.isDisabledToilet()) {
				mIconTypeDisabled.setVisibility(View.VISIBLE);
			}
		}

		// Display toilet facilities
		boolean hasFacilities = false;
		// Same pattern as the types: the "none" label appears only when all four facility flags
		// are false.
		if (toilet.hasToiletPaper() || toilet.hasBabyChange() || toilet.hasShower() || toilet.hasDrinkingWater()) {
			hasFacilities = true;
		}
		
		if (!hasFacilities) {
			mTxtFacilitiesNone.setVisibility(View.VISIBLE);
		} else {
			mTxtFacilitiesNone.setVisibility(View.GONE);
			if (toilet.hasToiletPaper()) {
				mIconFacilitiesPaper.setVisibility(View.VISIBLE);
			}
			if (toilet.hasBabyChange()) {
				mIconFacilitiesBaby.setVisibility(View.VISIBLE);
			}
			if (toilet.hasShower()) {
				mIconFacilitiesShower.setVisibility(View.VISIBLE);
			}
			if (toilet.hasDrinkingWater()) {
				mIconFacilitiesWater.setVisibility(View.VISIBLE);
			}
		}
		
		// Display toilet category
		String category = new String();
		// A null category leaves the category text empty and leaves the name's left drawable
		// unchanged; every other value sets both.
		if (toilet.getCategory() != null) {
			switch (toilet.getCategory()) {
			case MallHotel:
				category = getString(R.string.category_mall_hotel);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shop, 0, 0, 0);
				break;
			case Building:
				category = getString(R.string.category_building);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_building, 0, 0, 0);
				break;
			case Public:
				category = getString(R.string.category_public);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_public, 0, 0, 0);
				break;
			case Restaurant:
				category = getString(R.string.category_restaurant);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_food, 0, 0, 0);
				break;
			case Temporary:
				category = getString(R.string.category_temporary);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_temporary, 0, 0, 0);
				break;
			// Catches any category constant not listed above, showing "none" and removing the left
			// drawable.
			default:
				category = getString(R.string.txt_none);
				mTxtToiletName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
			}
		}
		mTxtToiletCategory.setText(category);
		
		// Display remarks
		String remarks = new String();
		// Null and empty remarks are both shown as the "none" string.
		if (toilet.getRemarks() == null || toilet.getRemarks().isEmpty()) {
			remarks = getString(R.string.txt_none);
		} else {
			remarks = toilet.getRemarks();
		}
		mTxtToiletRemarks.setText(remarks);
		
		// Display key retrieval method
		if (!toilet.isKeyRequired() || toilet.getKeyRetrievalMethod() == null || toilet.getKeyRetrievalMethod().isEmpty()) {
			mLinearLayoutKeyRetrievalMethod.setVisibility(View.GONE);
		} else {
			String keyRetrievalMethod = toilet.getKeyRetrievalMethod();
			mTxtToiletKeyRetrievalMethod.setText(keyRetrievalMethod);
			mLinearLayoutKeyRetrievalMethod.setVisibility(View.VISIBLE);
		}
		
		// Display source
		String sourceStr = new String();
		// A null or empty creator is shown as the anonymous source string.
		if (toilet.getCreateBy() == null || toilet.getCreateBy().isEmpty()) {
			sourceStr = getString(R.string.txt_source_anonymous);
		} else {
			sourceStr = toilet.getCreateBy();
		}
		mTxtToiletSource.setText(sourceStr);

		// Display last update timestamp
		String lastUpdateStr = new String();
		// getDisplayTimestamp is called twice with the same date; a null result leaves the
		// last-update text blank.
		if (toilet.getLastUpdatedDate() == null || Utilities.getDisplayTimestamp(toilet.getLastUpdatedDate()) == null) {
			// No timestamp available -> Do nothing
		} else {
			lastUpdateStr = Utilities.getDisplayTimestamp(toilet.getLastUpdatedDate());
		}
		mTxtToiletLastUpdate.setText(lastUpdateStr);
		
		// Initialize onClick listeners
		mBtnReport.setOnClickListener(mOnClickListener);
		mBtnComment.setOnClickListener(mOnClickListener);
		
		// Display ratings
		String stringRatingOverall = getString(R.string.description_rating_overall, toilet.getScoreOverall());
		mRatingBarOverall.setRating((float) toilet.getScoreOverall());
		mRatingBarOverall.setContentDescription(stringRatingOverall);
		
		String stringRatingOutlook = getString(R.string.description_rating_outlook, toilet.getScoreOutlook());
		mRatingBarOutlook.setRating((float) toilet.getScoreOutlook());
		mRatingBarOutlook.setContentDescription(stringRatingOutlook);
		
		String stringRatingFacilities = getString(R.string.description_rating_facilities, toilet.getScoreFacility());
		mRatingBarFacilities.setRating((float) toilet.getScoreFacility());
		mRatingBarFacilities.setContentDescription(stringRatingFacilities);
		
		String stringRatingLighting = getString(R.string.description_rating_lighting, toilet.getScoreLighting());
		mRatingBarLighting.setRating((float) toilet.getScoreLighting());
		mRatingBarLighting.setContentDescription(stringRatingLighting);
		
		String stringRatingSize = getString(R.string.description_rating_size, toilet.getScoreSize());
		mRatingBarSize.setRating((float) toilet.getScoreSize());
		mRatingBarSize.setContentDescription(stringRatingSize);
		
		String stringRatingClean = getString(R.string.description_rating_clean, toilet.getScoreClean());
		mRatingBarClean.setRating((float) toilet.getScoreClean());
		mRatingBarClean.setContentDescription(stringRatingClean);
		
		String stringRatingVentilation= getString(R.string.description_rating_ventilation, toilet.getScoreVentilation());
		mRatingBarVentilation.setRating((float) toilet.getScoreVentilation());
		mRatingBarVentilation.setContentDescription(stringRatingVentilation);
		
		String stringRatingConvenience= getString(R.string.description_rating_convenience, toilet.getScoreConvenience());
		mRatingBarConvenience.setRating((float) toilet.getScoreConvenience());
		mRatingBarConvenience.setContentDescription(stringRatingConvenience);
		

		// Display waiting time
		String waitingTimeMaleStr = new String();
		String waitingTimeFemaleStr = new String();
		
		// Both waiting times use the distance DecimalFormat, so they share its number pattern.
		waitingTimeMaleStr = getString(R.string.txt_waiting_time, df.format(toilet.getWaitingTimeMale()));
		waitingTimeFemaleStr = getString(R.string.txt_waiting_time, df.format(toilet.getWaitingTimeFemale()));
		mTxtWaitingTimeMale.setText(waitingTimeMaleStr);
		mTxtWaitingTimeFemale.setText(waitingTimeFemaleStr);

		// Waiting time descriptions
		String maleTypeStr = getString(R.string.types_male);
		String femaleTypeStr = getString(R.string.types_female);
		String waitingTimeMaleDescription = new String();
		String waitingTimeFemaleDescription = new String();
		
		// The quantity passed to getQuantityString only selects the plural form: a time above 1.0
		// uses 2, and 1.0 or less uses 1. For example, 1.5 gets the plural form and 0.5 the
		// singular form, while the text shows the formatted time itself.
		if (toilet.getWaitingTimeMale() > 1.0) {
			waitingTimeMaleDescription = getString(R.string.description_male_waiting_time, res.getQuantityString(R.plurals.txt_minute, 2, df.format(toilet.getWaitingTimeMale())));
		} else {
			waitingTimeMaleDescription = getString(R.string.description_male_waiting_time, res.getQuantityString(R.plurals.txt_minute, 1, df.format(toilet.getWaitingTimeMale())));
		}
		if (toilet.getWaitingTimeFemale() > 1.0) {
			waitingTimeFemaleDescription = getString(R.string.description_female_waiting_time, res.getQuantityString(R.plurals.txt_minute, 2, df.format(toilet.getWaitingTimeFemale())));
		} else {
			waitingTimeFemaleDescription = getString(R.string.description_female_waiting_time, res.getQuantityString(R.plurals.txt_minute, 1, df.format(toilet.getWaitingTimeFemale())));
		}
		Log.d(TAG, waitingTimeMaleDescription);
		Log.d(TAG, waitingTimeFemaleDescription);
		// Combines the two descriptions so the container reads both waiting times as one TalkBack
		// announcement.
		String waitingTimeDescription = getString(R.string.description_waiting_time, waitingTimeMaleDescription, waitingTimeFemaleDescription);
		
		// Content description for TalkBack
		mWaitingTimeContainer.setContentDescription(waitingTimeDescription);
		mImgMaleWaitingTime.setContentDescription(waitingTimeMaleDescription);
		mImgFemaleWaitingTime.setContentDescription(waitingTimeFemaleDescription);
		mTxtWaitingTimeMale.setContentDescription(waitingTimeMaleDescription);
		mTxtWaitingTimeFemale.setContentDescription(waitingTimeFemaleDescription);
		
		// Button enable/disable
		if (mIsOnline) {
			mMapsContainer.setVisibility(View.VISIBLE);

			// The comments row and its click listener appear only when comments are to be
			// downloaded.
			if (mIsDownloadComments) {
				mLinearLayoutOnline.setVisibility(View.VISIBLE);
				mBtnShowComments.setOnClickListener(mOnClickListener);
			} else {
				mLinearLayoutOnline.setVisibility(View.GONE);
				mBtnShowComments.setOnClickListener(null);
			}
			
			mBtnReport.setEnabled(true);
			mBtnReport.setTextColor(res.getColor(R.color.report_enabled));
			mBtnReport.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_report_on, 0, 0, 0);
			
			mBtnComment.setVisibility(View.VISIBLE);
		} else {
			// Offline, the report button stays enabled but is styled as off; clicking it shows the
			// report-disabled dialog instead of the confirmation.
			mMapsContainer.setVisibility(View.GONE);
			mLinearLayoutOnline.setVisibility(View.GONE);
			mBtnReport.setEnabled(true);
			mBtnReport.setTextColor(res.getColor(R.color.report_disabled));
			mBtnReport.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_report_off, 0, 0, 0);
			mBtnComment.setVisibility(View.GONE);
			mBtnShowComments.setOnClickListener(null);
		}
	}

	/**
	 * Button onClick event listener.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the report, comment and show-comments views and dispatches on
			// the clicked view's ID.
			switch (v.getId()) {
			case R.id.btn_report: { // Report toilet
				// mIsOnline is read when the click happens, not when the view was set up.
				if (mIsOnline) {
					// Display confirmation dialog
					ReportDialogFragment.newInstance(new ReportDialogFragment.OnOkClickListener() {
						private static final long serialVersionUID = 4963433968803079471L;

						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
							// The report screen goes on the activity's manager, so it replaces the
							// whole main container, and back returns to these details.
							ReportToiletFragment.newInstance(mToilet, mActivityFragmentManager, R.id.main_activity_container, true);
						}
					}, new ReportDialogFragment.OnCancelClickListener() {
						private static final long serialVersionUID = 218463588998996199L;

						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
						}
					}).show(mSelfFragmentManager, ReportDialogFragment.FRAGMENT_TAG);
				} else {
					ReportDisabledDialogFragment.OnOkClickListener listener = new ReportDisabledDialogFragment.OnOkClickListener() {
						private static final long serialVersionUID = 8572878076224774645L;

						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
						}
					};
					// Unlike ReportDialogFragment, which is shown with an explicit show call, this
					// factory takes the child manager itself.
					ReportDisabledDialogFragment.newInstance(mSelfFragmentManager, listener);
				}
				break;
			}
			case R.id.btn_display_comments: { // Display comments
				// Only when online
				if (mIsOnline) {
					Log.d(TAG, "linearlayout_online OnClickListener");
					Log.d(TAG, "mToilet.getCommentsCount(): " + mToilet.getCommentsCount());
					
					// Display comments
					if (mToilet.getCommentsCount() > 0) {
						CommentsFragment.newInstance(mToilet, mActivityFragmentManager, R.id.main_activity_container, true);
					}
				}
				break;
			}
			case R.id.btn_comment: { // Add comment
				// Only when online
				if (mIsOnline) {
					// Offline clicks are ignored, although the button is already hidden in that
					// mode.
					NewCommentFragment.newInstance(mToilet, mActivityFragmentManager, R.id.main_activity_container, true);
				}
				break;
			}
			}
		}
	};
}
