/*
 * Exposes the local database to callers as asynchronous operations: each static method builds a
 * one-off DataStorageAsyncTask, runs one DBUtil call in doInBackground on a fresh DBUtil built
 * from the stored context, and hands the result to a typed listener in onPostExecute. Inputs
 * travel through execute's varargs and are read back by position from params, so the argument
 * order in each execute call must match the casts. Failures are caught and printed, never thrown;
 * the caller then gets the default, false for boolean operations and null for queries. Every
 * listener interface extends Listener, so beforeDoingAnything runs first.
 */
package com.raltavik.toiletrush.storage;

import android.content.Context;

import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.utilities.DefaultValue;

import java.util.ArrayList;

public class DataStorage {

	/**
	 * Interfaces
	 */
	public interface OnCheckIfEmptyListener extends Listener {
		public void onCheckIfEmptyCompleted(boolean isEmpty);
	}

	public interface OnResetDistrictListener extends Listener {
		public void onResetDistrictCompleted(boolean isSuccessed);
	}

	public interface OnResetToiletListener extends Listener {
		public void onResetToiletCompleted(boolean isSuccessed);
	}

	public interface OnClearDatabaseListener extends Listener {
		public void onClearDatabaseCompleted(boolean isSuccessed);
	}

	public interface OnInsertOrReplaceToiletInfoListener extends Listener {
		public void onInsertOrReplaceToiletInfoCompleted(boolean isSuccessed);
	}

	public interface OnGetDistrictsListener extends Listener {
		public void onGetDistrictsCompleted(ArrayList<District> districts);
	}

	public interface OnGetToiletsListener extends Listener {
		public void onGetToiletsCompleted(ArrayList<Toilet> toilets);
	}

	public interface OnGetToiletListener extends Listener {
		public void onGetToiletCompleted(Toilet toilet);
	}

	public static void checkIfDistrictEmpty(Context context, OnCheckIfEmptyListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				// Starts at false, so a missing context or a thrown query makes the listener hear
				// "not empty"; only a successful hasDistrict returning false yields true.
				boolean isEmpty = false;
				if (getContext() != null) {
					try {
						isEmpty = !new DBUtil(getContext()).hasDistrict();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isEmpty;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The cast cannot fail because this method only accepts an OnCheckIfEmptyListener;
				// the callback runs on the UI thread, and any exception it throws is caught here
				// so it does not escape the task.
				if (getListener() != null) {
					try {
						((OnCheckIfEmptyListener) getListener()).onCheckIfEmptyCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	public static void resetDistrict(Context context, ArrayList<District> districts,
			OnResetDistrictListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				// The list arrives as the single element of params from execute(districts); a null
				// list skips the database entirely and reports false.
				ArrayList<District> districts = (ArrayList<District>) params[0];
				boolean isSuccessed = false;
				if (districts != null && getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).resetDistricts(districts);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnResetDistrictListener) getListener()).onResetDistrictCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(districts);
	}

	public static void getDistricts(Context context, final OnGetDistrictsListener listener) {
		new DataStorageAsyncTask<Object, Object, ArrayList<District>>(context, listener) {

			@Override
			protected ArrayList<District> doInBackground(Object... params) {
				// Stays null when the context is missing or the query throws, so listeners must
				// handle a null list.
				ArrayList<District> districts = null;
				if (getContext() != null) {
					try {
						districts = new DBUtil(getContext()).getDistricts();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return districts;
			}

			@Override
			protected void onPostExecute(ArrayList<District> result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnGetDistrictsListener) getListener()).onGetDistrictsCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	public static void checkIfToiletEmpty(Context context, final OnCheckIfEmptyListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				// Same failure default as checkIfDistrictEmpty: an error reports the toilet data
				// as not empty.
				boolean isEmpty = false;
				if (getContext() != null) {
					try {
						isEmpty = !new DBUtil(getContext()).hasToilet();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isEmpty;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnCheckIfEmptyListener) getListener()).onCheckIfEmptyCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	/**
	 * Calls resetToiletBasicInfo; resetToiletExtendedInfo differs only in the DBUtil call it
	 * makes.
	 */
	public static void resetToilet(Context context, ArrayList<Toilet> toilets, OnResetToiletListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				ArrayList<Toilet> toilets = (ArrayList<Toilet>) params[0];
				boolean isSuccessed = false;
				if (toilets != null && getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).resetToiletBasicInfo(toilets);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnResetToiletListener) getListener()).onResetToiletCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(toilets);
	}

	/**
	 * Shares OnResetToiletListener with resetToilet, so one listener instance passed to both
	 * receives the same callback and cannot tell which reset finished.
	 */
	public static void resetToiletExtendedInfo(Context context, ArrayList<Toilet> toilets,
			OnResetToiletListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				ArrayList<Toilet> toilets = (ArrayList<Toilet>) params[0];
				boolean isSuccessed = false;
				if (toilets != null && getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).resetToiletExtendedInfo(toilets);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnResetToiletListener) getListener()).onResetToiletCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(toilets);
	}

	/**
	 * No input is needed, so execute() uses the no-argument overload from DataStorageAsyncTask and
	 * params is empty.
	 */
	public static void clearDatabase(Context context, final OnClearDatabaseListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean isSuccessed = false;
				if (getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).clearAllTables();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnClearDatabaseListener) getListener()).onClearDatabaseCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	/**
	 * Shares OnInsertOrReplaceToiletInfoListener with the extended variant below; a null list
	 * reports false without touching the database.
	 */
	public static void insertOrReplaceToiletBasicInfo(Context context, ArrayList<Toilet> toilets,
			OnInsertOrReplaceToiletInfoListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean isSuccessed = false;
				ArrayList<Toilet> toilets = (ArrayList<Toilet>) params[0];
				if (toilets != null && getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).insertOrReplaceToiletBasicInfo(toilets);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnInsertOrReplaceToiletInfoListener) getListener())
								.onInsertOrReplaceToiletInfoCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(toilets);
	}

	/**
	 * Differs from insertOrReplaceToiletBasicInfo only in calling
	 * insertOrReplaceToiletExtendedInfo on DBUtil.
	 */
	public static void insertOrReplaceToiletExtendedInfo(Context context, ArrayList<Toilet> toilets,
			OnInsertOrReplaceToiletInfoListener listener) {
		new DataStorageAsyncTask<Object, Object, Boolean>(context, listener) {

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean isSuccessed = false;
				ArrayList<Toilet> toilets = (ArrayList<Toilet>) params[0];
				if (toilets != null && getContext() != null) {
					try {
						isSuccessed = new DBUtil(getContext()).insertOrReplaceToiletExtendedInfo(toilets);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isSuccessed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnInsertOrReplaceToiletInfoListener) getListener())
								.onInsertOrReplaceToiletInfoCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(toilets);
	}

	public static void getBasicToiletsByLocation(Context context, double currentLatitude, double currentLongitude,
			final OnGetToiletsListener listener) {
		new DataStorageAsyncTask<Object, Object, ArrayList<Toilet>>(context, listener) {

			@Override
			protected ArrayList<Toilet> doInBackground(Object... params) {
				ArrayList<Toilet> toilets = null;
				if (getContext() != null) {
					try {
						// The coordinates arrive as Double because the primitive doubles autobox
						// to Double in execute, and the two trailing values arrive as Integer
						// because the literal 0s box to Integer, matching these casts;
						// DefaultValue.SHOW_DISTANCE is passed as the last argument.
						toilets = new DBUtil(getContext()).getToiletsByLocation((Double) params[0], (Double) params[1],
								(Integer) params[3], (Integer) params[2], DefaultValue.SHOW_DISTANCE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return toilets;
			}

			@Override
			protected void onPostExecute(ArrayList<Toilet> result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnGetToiletsListener) getListener()).onGetToiletsCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(currentLatitude, currentLongitude, 0, 0);
	}

	public static void getToiletsById(Context context, String toiletId, final OnGetToiletListener listener) {
		new DataStorageAsyncTask<Object, Object, Toilet>(context, listener) {

			@Override
			protected Toilet doInBackground(Object... params) {
				Toilet toilet = null;
				if (getContext() != null) {
					try {
						String toiletId = (String) params[0];
						// A null id skips the lookup and returns null, the same result as a
						// database error, so the listener cannot tell the two apart.
						if (toiletId != null) {
							toilet = new DBUtil(getContext()).getToiletByToiletId(toiletId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return toilet;
			}

			@Override
			protected void onPostExecute(Toilet result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnGetToiletListener) getListener()).onGetToiletCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(toiletId);
	}

	public static void searchToilets(Context context, double currentLatitude, double currentLongitude,
			SearchCriteria searchCriteria, final OnGetToiletsListener listener) {
		new DataStorageAsyncTask<Object, Object, ArrayList<Toilet>>(context, listener) {

			@Override
			protected ArrayList<Toilet> doInBackground(Object... params) {
				ArrayList<Toilet> toilets = null;
				if (getContext() != null) {
					try {
						// The criteria object is forwarded as params[2] without checking isEmpty;
						// a null criteria reaches getToiletsBySearch as null.
						toilets = new DBUtil(getContext()).getToiletsBySearch((Double) params[0], (Double) params[1],
								(SearchCriteria) params[2], DefaultValue.SHOW_DISTANCE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return toilets;
			}

			@Override
			protected void onPostExecute(ArrayList<Toilet> result) {
				super.onPostExecute(result);
				if (getListener() != null) {
					try {
						((OnGetToiletsListener) getListener()).onGetToiletsCompleted(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute(currentLatitude, currentLongitude, searchCriteria);
	}
}
