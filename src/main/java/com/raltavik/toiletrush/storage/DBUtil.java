/*
 * Keeps districts, toilets, per-toilet scores and user comments in an encrypted SQLCipher
 * database, and turns rows back into District and Toilet objects. onCreate builds four tables
 * once. Toilet basic info and extended info share a text _ID, so the readers LEFT JOIN them, and
 * comments point back to a toilet through toilet_id. Writers either empty a table and bulk insert
 * inside a transaction (the reset methods) or upsert rows by key (the insertOrReplace methods).
 * Readers fill objects column by column and fetch each toilet's comments with a second query on
 * the same connection. Each data method loads the native libraries, opens its own connection with
 * the shared key and closes it in a finally block, so no connection is held between calls.
 */
package com.raltavik.toiletrush.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.PreferenceKeys;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends SQLCipher's SQLiteOpenHelper, whose getReadableDatabase and getWritableDatabase take the
 * key and call onCreate the first time the database file is opened.
 */
public class DBUtil extends SQLiteOpenHelper {
    private static final String TAG = "DBUtil";

    public static final String DATABASE_NAME = "ToiletRush";
    public static final int DATABASE_VERSION = 1;
    /**
     * A null factory makes the helper use the library's default cursor implementation.
     */
    public static final SQLiteDatabase.CursorFactory FACTORY = null;
    
    // Database Table Name
    private static final String DISTRICT_TABLE = "Districts";
    /**
     * The basic and extended toilet tables are keyed by the same toilet id string, which is what
     * the joined readers match on; the comment table links back through TOILET_ID instead of its
     * own _ID.
     */
    private static final String TOILET_BASIC_INFO_TABLE = "ToiletBasicInfo";
	private static final String TOILET_EXTENDED_INFO_TABLE = "ToiletExtendedInfo";
	private static final String TOILET_COMMENT_TABLE = "ToiletComments";
	
	// Column Name
	private static final String _ID = "_ID";
	/**
	 * Passed as the key to every getReadableDatabase and getWritableDatabase call in this class;
	 * each open must use the same value to read the encrypted file.
	 */
	private static final String PASSWORD = "password";
	
	/**
	 * Comment table columns; AVG_SCORE is the single score stored with each comment, separate from
	 * the per-toilet averages.
	 */
	private static final String TOILET_ID = "toilet_id";
	private static final String USERNAME = "user_name";
	private static final String CONTENT = "content";
	private static final String SUBMIT_DATE = "submit_date";
	private static final String AVG_SCORE = "avg_score";
	
	/**
	 * Basic info columns. Flags are stored as numbers, which the search compares with = 1, and
	 * dates are stored as the strings produced by Utilities.getDBUtilTimestamp.
	 */
	private static final String TOILET_TYPE = "toilet_type";
	private static final String DISTRICT_CODE = "district_code";
	private static final String AREA_NAME = "area_name";
	private static final String TOILET_NAME = "toilet_name";
	private static final String DETAIL_LOCATION = "detail_location";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String IS_MALE_TOILET = "is_male_toilet";
	private static final String IS_FEMALE_TOILET = "is_female_toilet";
	private static final String IS_DISABLED_TOILET = "is_disabled_toilet";
	private static final String HAS_TOILET_PAPER = "has_toilet_paper";
	private static final String HAS_BABY_CHANGE = "has_baby_change";
	private static final String HAS_SHOWER = "has_shower";
	private static final String HAS_DRINKING_WATER = "has_drinking_water";
	private static final String IS_KEY_REQUIRED = "is_key_required";
	private static final String KEY_RETRIEVAL_METHOD = "key_retrieval_method";
	private static final String REMARKS = "remarks";
	private static final String CREATE_BY = "create_by";
	private static final String LAST_UPDATE_DATE = "last_update_date";
	
	/**
	 * Extended info columns holding per-toilet averages. All are NOT NULL with default 0 in the
	 * schema.
	 */
	private static final String AVG_SCORE_OVERALL = "avg_score_overall";
	private static final String AVG_SCORE_OUTLOOK = "avg_score_outlook";
	private static final String AVG_SCORE_FACILITY = "avg_score_facility";
	private static final String AVG_SCORE_LIGHT = "avg_score_light";
	private static final String AVG_SCORE_SIZE = "avg_score_size";
	private static final String AVG_SCORE_CLEAN = "avg_score_clean";
	private static final String AVG_SCORE_VENTILATION = "avg_score_ventilation";
	private static final String AVG_SCORE_CONVENIENCE = "avg_score_convenience";
	private static final String AVG_WAITING_TIME_MALE = "avg_waiting_time_male";
	private static final String AVG_WAITING_TIME_FEMALE = "avg_waiting_time_female";
	
	/**
	 * District columns. DISTRICT_PARENT holds the parent district's code, or an empty string for a
	 * top-level district.
	 */
	private static final String DISTRICT_NAME = "district_name";
	private static final String DISTRICT_PARENT = "district_parent";

    /**
     * Needed by SQLiteDatabase.loadLibs before each open and for reaching the default
     * SharedPreferences.
     */
    private Context mContext;
    /**
     * Assigned in onCreate and assigned again in clearAllTables right before it is used.
     */
    private SharedPreferences mSettings;
    
    /**
     * Only records the context. Nothing is opened or created until one of the get*Database calls
     * runs.
     */
    public DBUtil(Context context) {
        super(context, DATABASE_NAME, FACTORY, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Runs only while the helper opens a database file that doesn't exist yet, on the connection
     * being created. Any other work placed here would be skipped on devices that already have the
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	net.sqlcipher.database.SQLiteDatabase.loadLibs(mContext);
    	mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
        // No foreign keys are declared between the tables, so the order of these four create calls
        // doesn't matter; each uses IF NOT EXISTS and won't fail if its table is already there.
        createDistrictTable(db);
        createToiletBasicInfoTable(db);
        createToiletExtendedInfoTable(db);
        createToiletCommentTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
        
    /**
     * Clear all tables in the database and reset the last updated preferences for toilet basic info and toilet extended info
     * 
     * @return is successful
     */
    public boolean clearAllTables() {
    	// SQLCipher needs its native libraries loaded before the first open in the process.
    	// Calling loadLibs at the top of each method means callers can use the methods in any
    	// order.
    	SQLiteDatabase.loadLibs(mContext);
    	// Writable handle opened with the shared key. The finally block closes it on every path,
    	// including the early returns of false.
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try {
    		// A null where-clause deletes every row. No transaction is open, so each delete
    		// commits by itself, and a failure partway leaves the earlier tables already emptied.
    		int districtDeleteRows = db.delete(DISTRICT_TABLE, null, null);
	    	Log.d(TAG, "districtDeleteRows " + String.valueOf(districtDeleteRows));
	    	int toiletBasicInfoDeleteRows = db.delete(TOILET_BASIC_INFO_TABLE, null, null);
	    	Log.d(TAG, "toiletBasicInfoDeleteRows: " + String.valueOf(toiletBasicInfoDeleteRows));
			int toiletExtendedInfoDeleteRows = db.delete(TOILET_EXTENDED_INFO_TABLE, null, null);
	    	Log.d(TAG, "toiletExtendedInfoDeleteRows: " + String.valueOf(toiletExtendedInfoDeleteRows));
			int toiletCommentsDeleteRows = db.delete(TOILET_COMMENT_TABLE, null, null);
	    	Log.d(TAG, "toiletCommentsDeleteRows: " + String.valueOf(toiletCommentsDeleteRows));
	    	
	    	// Fetched here because mSettings is only set in onCreate, which doesn't run when the
	    	// database file already exists, so the field could still be null at this point.
	    	mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = mSettings.edit();
			
	    	// Both toilet timestamps go back to DefaultValue.LAST_UPDATED, matching the toilet
	    	// tables that were just emptied.
	    	editor.putString(PreferenceKeys.LAST_TOILET_BASIC_INFO_UPDATED, DefaultValue.LAST_UPDATED);
	    	editor.putString(PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED, DefaultValue.LAST_UPDATED);
	    	
	    	// commit writes synchronously, but its boolean result is ignored, so a failed
	    	// preference write still lets the method return true.
	    	editor.commit();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		db.close();    		
    	}
    
    	return true;
    }
    
    
    /*************************************************************
     *  Districts
     *************************************************************/
    private void createDistrictTable(SQLiteDatabase db) {
    	// _ID is an autoincrement integer here, unlike the text key of the toilet tables. Code,
    	// name and parent are nullable text with no unique constraint, so the same district code
    	// can be stored more than once.
    	String CREATE_DISTRICT_TABLE = "CREATE TABLE IF NOT EXISTS " + DISTRICT_TABLE + " (" + "`" +_ID+ "` INTEGER PRIMARY KEY AUTOINCREMENT," +
															   "`" +DISTRICT_CODE+ "` VARCHAR(255) NULL, " +
															   "`" +DISTRICT_NAME+ "` VARCHAR(255) NULL, " +
															   "`" +DISTRICT_PARENT+ "` VARCHAR(255) NULL);";
    	db.execSQL(CREATE_DISTRICT_TABLE);
    }
    
    /**
     * Replaces the whole stored district tree with the given list. Null or empty input returns
     * false before the database is opened, so the existing districts stay as they are.
     */
    public boolean resetDistricts(ArrayList<District> districts){
    	if (districts == null || districts.isEmpty()) return false;
    	
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try{
    		// This delete runs and commits before beginTransaction, so only the inserts share the
    		// transaction. If the inserts roll back, the table is left empty.
    		int districtDeleteRows = db.delete(DISTRICT_TABLE, null, null);
	    	Log.d(TAG, "districtDeleteRows: " + String.valueOf(districtDeleteRows));
	    	// Every row of the tree, children included, is written inside this one transaction.
	    	// insertDistrict also refuses to write unless a transaction is open.
	    	db.beginTransaction();
	    	for (int i = 0; i < districts.size(); i++) {
    			District district = districts.get(i);
    			// Null entries are skipped. Each top-level district is passed a null parent code,
    			// which insertDistrict stores as an empty string.
    			if(district != null) {
    				insertDistrict(db, district, null);
    			}
    		}
	    	// Without this mark, the endTransaction in the finally block rolls back every insert
	    	// the loop made.
	    	db.setTransactionSuccessful();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		// A failed delete leaves no transaction to end.
    		if (db.inTransaction()) db.endTransaction();
    		db.close();    		
    	}
    
    	return true;
    }
    
    /**
     * Inserts one district and then, depth first, each of its sub-districts with this district's
     * code as their parent. It writes nothing when the district or db is null or no transaction is
     * open, and it returns true in every case. Example: A with children B and C produces rows (A,
     * parent ''), (B, parent 'A'), (C, parent 'A') in that order.
     */
    private boolean insertDistrict(SQLiteDatabase db, District district, String parentCode){
    	// Because of the inTransaction check, a call made without beginTransaction inserts nothing
    	// yet still reports true.
    	if(district == null || db == null || !db.inTransaction()) return true;
    	
    	ContentValues cv = new ContentValues();
    	cv.put(DISTRICT_CODE, district.getDistrictCode());
		cv.put(DISTRICT_NAME, district.getDistrictName());
		// new String() stores an empty string rather than SQL NULL. getDistricts treats both as
		// marking a top-level district.
		cv.put(DISTRICT_PARENT, parentCode == null ? new String() : parentCode);
		// insert reports a failed row as -1 instead of throwing. The id is only logged, so one
		// failed row doesn't stop the rest of the batch.
		long districtInsertId = db.insert(DISTRICT_TABLE, null, cv);
		Log.d(TAG, "districtInsertId: " + String.valueOf(districtInsertId));
		
		// Children are inserted right after their parent, so each child gets a larger
		// autoincrement _ID than its parent. That is the parent-first order getDistricts needs
		// when it reads the rows back.
		if(district.getSubDistricts() != null && district.getSubDistrictsCount() > 0) {
			for (int i = 0; i < district.getSubDistricts().size(); i++) {
				District subDistrict = district.getSubDistricts().get(i);
				if(subDistrict != null) {
					// The recursion goes as deep as the tree is nested, and each level passes its
					// own code down as the parent code.
					insertDistrict(db, subDistrict, district.getDistrictCode());
				}
			}
		}
		
    	return true;
    }
    
    /**
     * Reports whether the district table holds at least one row. Only the count is read; a failure
     * inside the try gives false.
     */
    public boolean hasDistrict() {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	String[] districtColumns = new String[] {DISTRICT_CODE};
    	boolean hasDistricts = false;
    	
    	// The query runs before the try block, so the try and its catches cover only reading the
    	// count.
    	Cursor cursor = db.query(DISTRICT_TABLE, districtColumns, null, null, null, null, null, null); 
    	try {
    		if (cursor.getCount() > 0){
    			hasDistricts = true;
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		hasDistricts = false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		hasDistricts = false;
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	return hasDistricts;
    }
    
    
    /**
     * Rebuilds the district tree from the flat rows that insertDistrict wrote. Returns null, not
     * an empty list, when no top-level row is found.
     */
    public ArrayList<District> getDistricts() {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	String[] districtColumns = new String[] {DISTRICT_CODE, DISTRICT_NAME, DISTRICT_PARENT};
    	ArrayList<District> districts = null;
    	
    	// No ORDER BY is given. The rebuild below can only attach a child after its parent has
    	// been read, and insertDistrict's parent-first inserts set up that order.
    	Cursor cursor = db.query(DISTRICT_TABLE, districtColumns, null, null, null, null, null, null); 
    	try {
    		Log.d(TAG, "getDistricts cursor.getCount()" + String.valueOf(cursor.getCount()));
    		
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				// Column indexes follow districtColumns: 0 is the code, 1 the name, 2 the
    				// parent code.
    				String districtCode = cursor.getString(0);
    				String districtName = cursor.getString(1);
    				String districtParent = cursor.getString(2);
    				
    				District district = new District();
    				district.setDistrictCode(districtCode);
    				district.setDistrictName(districtName);
    				
    				// if district parent is null, then the district is not a subDistrict, thus add to districts directly
    				if(districtParent == null || districtParent.isEmpty()) {
    					// The list is created lazily, so it stays null until the first top-level
    					// district is read.
    					if(districts == null) districts = new ArrayList<District>();
    					districts.add(district);
    				} else {
    					// otherwise, add the district as sub district to the parent district
    					if (districts != null && !districts.isEmpty()){
    						for (int i = 0; i < districts.size(); i++){
    							// Each top-level district in turn is offered the child through
    							// addSubDistrictByCode until one accepts it. If none returns true,
    							// the row is lost. Example: row (B, parent 'A') read after A
    							// attaches under A, but if no district accepts it, B is missing
    							// from the result.
    							if (districts.get(i).addSubDistrictByCode(districtParent, district)){
    								// district added successfully, jump out of the loop
    								break;
    							}
    						}
    					}
    				}
    				
    				cursor.moveToNext();
    			}
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	// If an exception stops the loop, the part of the tree built so far is returned, or null
    	// if nothing was added yet.
    	return districts;
    }



    /*************************************************************
     *  Toilet Basic Info
     *************************************************************/
    private void createToiletBasicInfoTable(SQLiteDatabase db) {
        // _ID is the toilet's text id and primary key. A second row with the same id fails under
        // insert and replaces the first under insertWithOnConflict. Coordinates default to 0,
        // flags to 0, and a missing LAST_UPDATE_DATE to the zero timestamp string.
        String CREATE_TOILET_TABLE = "CREATE TABLE IF NOT EXISTS " + TOILET_BASIC_INFO_TABLE + " (" + "`" +_ID+ "`" + " VARCHAR(255) PRIMARY KEY NOT NULL DEFAULT ''," +
        																"`" +TOILET_TYPE+ "` VARCHAR(255) NULL DEFAULT '', " +
        					                                            "`" +DISTRICT_CODE+ "` VARCHAR(255) NOT NULL DEFAULT '', " +
        					                                            "`" +AREA_NAME+ "` VARCHAR(255) NULL DEFAULT '', " +
        					                                            "`" +TOILET_NAME+ "` VARCHAR(255) NULL DEFAULT '', " +
        					                                            "`" +DETAIL_LOCATION+ "` TEXT NULL DEFAULT '', " +
        					                                            "`" +LATITUDE+ "` DOUBLE NOT NULL DEFAULT 0, " +
        					                                            "`" +LONGITUDE+ "` DOUBLE NOT NULL DEFAULT 0, " +
        					                                            "`" +IS_MALE_TOILET+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +IS_FEMALE_TOILET+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +IS_DISABLED_TOILET+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +HAS_TOILET_PAPER+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +HAS_BABY_CHANGE+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +HAS_SHOWER+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +HAS_DRINKING_WATER+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +IS_KEY_REQUIRED+ "` BOOLEAN NOT NULL DEFAULT 0, " +
        					                                            "`" +KEY_RETRIEVAL_METHOD+ "` TEXT NULL DEFAULT '', " +
        					                                            "`" +REMARKS+ "` TEXT NULL DEFAULT '', " +
        					                                            "`" +CREATE_BY+ "` VARCHAR(255) NULL DEFAULT '', " +
        					                                            "`" +LAST_UPDATE_DATE+ "` DATETIME NULL DEFAULT '0000-00-00 00:00:00');";
        db.execSQL(CREATE_TOILET_TABLE);
    }
    
    /**
     * Replaces all toilets with the given list and also empties the extended info and comment
     * tables. Null or empty input returns false before anything is opened or deleted.
     */
    public boolean resetToiletBasicInfo(ArrayList<Toilet> toilets){
    	if (toilets == null || toilets.isEmpty()) return false;
    	
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try{
    		// These three deletes each commit before the transaction starts, so a later insert
    		// failure still leaves all three tables empty.
    		int toiletBasicInfoDeleteRows = db.delete(TOILET_BASIC_INFO_TABLE, null, null);
	    	Log.d(TAG, "toiletBasicInfoDeleteRows: " + String.valueOf(toiletBasicInfoDeleteRows));
			// Once this table is empty, the joined readers get NULL score columns, and their
			// isNull checks leave the Toilet scores at their defaults until extended info is
			// written again.
			int toiletExtendedInfoDeleteRows = db.delete(TOILET_EXTENDED_INFO_TABLE, null, null);
	    	Log.d(TAG, "toiletExtendedInfoDeleteRows: " + String.valueOf(toiletExtendedInfoDeleteRows));
			int toiletCommentsDeleteRows = db.delete(TOILET_COMMENT_TABLE, null, null);
	    	Log.d(TAG, "toiletCommentsDeleteRows: " + String.valueOf(toiletCommentsDeleteRows));

	    	db.beginTransaction();
	    	for (int i = 0; i < toilets.size(); i++) {
    			Toilet toilet = toilets.get(i);
    			// Null list entries are skipped without affecting the other inserts.
    			if(toilet != null) {
    				ContentValues cv = new ContentValues();
    				// getId becomes the primary key. If the list holds the same id twice, the
    				// later insert fails, which shows only as -1 in the log.
    				cv.put(_ID, toilet.getId());
    				cv.put(TOILET_TYPE, toilet.getCategoryStr());
    				cv.put(DISTRICT_CODE, toilet.getDistrictCode());
    				cv.put(AREA_NAME, toilet.getAreaName());
    				cv.put(TOILET_NAME, toilet.getToiletName());
    				cv.put(DETAIL_LOCATION, toilet.getDetailsLocation());
    				cv.put(LATITUDE, toilet.getLatitude());
    				cv.put(LONGITUDE, toilet.getLongitude());
    				// Flags go in through the *Digit getters, so they are stored as numbers that
    				// the search's = 1 conditions can match.
    				cv.put(IS_MALE_TOILET, toilet.isMaleToiletDigit());
    				cv.put(IS_FEMALE_TOILET, toilet.isFemaleToiletDigit());
    				cv.put(IS_DISABLED_TOILET, toilet.isDisabledToiletDigit());
    				cv.put(HAS_TOILET_PAPER, toilet.hasToiletPaperDigit());
    				cv.put(HAS_BABY_CHANGE, toilet.hasBabyChangeDigit());
    				cv.put(HAS_SHOWER, toilet.hasShowerDigit());
    				cv.put(HAS_DRINKING_WATER, toilet.hasDrinkingWaterDigit());
    				cv.put(IS_KEY_REQUIRED, toilet.isKeyRequiredDigit());
    				cv.put(KEY_RETRIEVAL_METHOD, toilet.getKeyRetrievalMethod());
    				cv.put(REMARKS, toilet.getRemarks());
    				cv.put(CREATE_BY, toilet.getCreateBy());
    				// The date is only added when the conversion yields a value; otherwise the
    				// insert takes the column's zero timestamp default. The converter runs twice,
    				// once for the test and once for the value.
    				if(Utilities.getDBUtilTimestamp(toilet.getLastUpdatedDate()) != null) {
        				cv.put(LAST_UPDATE_DATE, Utilities.getDBUtilTimestamp(toilet.getLastUpdatedDate()));
        			}
    				
    				long toiletInsertId = db.insert(TOILET_BASIC_INFO_TABLE, null, cv);
    				Log.d(TAG, "toiletInsertId: " + String.valueOf(toiletInsertId));
    			}
    		}
	    	// Marks the batch successful so that the endTransaction in the finally block commits
	    	// the inserts instead of rolling them back.
	    	db.setTransactionSuccessful();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		// A failed delete leaves no transaction to end.
    		if (db.inTransaction()) db.endTransaction();
    		db.close();    		
    	}
    
    	return true;
    }
    
    /**
     * Upserts the given toilets by id without deleting any others, so rows missing from the list
     * stay in the table. Extended info and comments are left alone. Null or empty input returns
     * false.
     */
    public boolean insertOrReplaceToiletBasicInfo(ArrayList<Toilet> toilets){
    	if (toilets == null || toilets.isEmpty()) return false;
    	
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try{
	    	// All upserts share one transaction. If any of them throws, the endTransaction in the
	    	// finally block rolls back the whole batch.
	    	db.beginTransaction();
	    	for (int i = 0; i < toilets.size(); i++) {
    			Toilet toilet = toilets.get(i);
    			if(toilet != null) {
    				ContentValues cv = new ContentValues();
    				cv.put(_ID, toilet.getId());
    				cv.put(TOILET_TYPE, toilet.getCategoryStr());
    				cv.put(DISTRICT_CODE, toilet.getDistrictCode());
    				cv.put(AREA_NAME, toilet.getAreaName());
    				cv.put(TOILET_NAME, toilet.getToiletName());
    				cv.put(DETAIL_LOCATION, toilet.getDetailsLocation());
    				cv.put(LATITUDE, toilet.getLatitude());
    				cv.put(LONGITUDE, toilet.getLongitude());
    				cv.put(IS_MALE_TOILET, toilet.isMaleToiletDigit());
    				cv.put(IS_FEMALE_TOILET, toilet.isFemaleToiletDigit());
    				cv.put(IS_DISABLED_TOILET, toilet.isDisabledToiletDigit());
    				cv.put(HAS_TOILET_PAPER, toilet.hasToiletPaperDigit());
    				cv.put(HAS_BABY_CHANGE, toilet.hasBabyChangeDigit());
    				cv.put(HAS_SHOWER, toilet.hasShowerDigit());
    				cv.put(HAS_DRINKING_WATER, toilet.hasDrinkingWaterDigit());
    				cv.put(IS_KEY_REQUIRED, toilet.isKeyRequiredDigit());
    				cv.put(KEY_RETRIEVAL_METHOD, toilet.getKeyRetrievalMethod());
    				cv.put(REMARKS, toilet.getRemarks());
    				cv.put(CREATE_BY, toilet.getCreateBy());
    				// When the date can't be converted, the column is left out of cv. Because of
    				// the replace below, that row then holds the zero timestamp default rather
    				// than its previous date.
    				if(Utilities.getDBUtilTimestamp(toilet.getLastUpdatedDate()) != null) {
        				cv.put(LAST_UPDATE_DATE, Utilities.getDBUtilTimestamp(toilet.getLastUpdatedDate()));
        			}
    				
    				// CONFLICT_REPLACE on the _ID key deletes the old row and inserts the new one.
    				// Every column left out of cv takes its schema default, not its old value.
    				long toiletInsertId = db.insertWithOnConflict(TOILET_BASIC_INFO_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    				Log.d(TAG, "toiletInsertId: " + String.valueOf(toiletInsertId));
    			}
    		}
	    	db.setTransactionSuccessful();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		db.endTransaction();
    		db.close();    		
    	}
    
    	return true;
    }
    
    /**
     * Check if there are toilets in the database
     * @return true if the toilet basic info table has rows
     */
    public boolean hasToilet() {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	String[] toiletColumns = new String[] {_ID};
    	boolean hasToilets = false;
    	
    	// Only the row count matters. Any non-empty table gives true, and a failure inside the try
    	// leaves the result false.
    	Cursor cursor = db.query(TOILET_BASIC_INFO_TABLE, toiletColumns, null, null, null, null, null, null);
    	
    	try {
    		Log.d(TAG, "getToilets cursor.getCount()" + String.valueOf(cursor.getCount()));
    		if (cursor.getCount() > 0){
    			hasToilets = true;
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	return hasToilets;
    }
    
    /**
     * Reads every toilet from the basic table only, with no scores, distance or comments. Returns
     * null when no row produces a Toilet.
     */
    public ArrayList<Toilet> getToiletBasicInfo() {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	String[] toiletColumns = new String[] {_ID, TOILET_TYPE, DISTRICT_CODE,
    											AREA_NAME, TOILET_NAME, DETAIL_LOCATION,
    											LATITUDE, LONGITUDE, IS_MALE_TOILET,
    											IS_FEMALE_TOILET, IS_DISABLED_TOILET,
    											HAS_TOILET_PAPER, HAS_BABY_CHANGE,
    											HAS_SHOWER, HAS_DRINKING_WATER,
    											IS_KEY_REQUIRED, KEY_RETRIEVAL_METHOD,
    											REMARKS, CREATE_BY, LAST_UPDATE_DATE
    											};
    	ArrayList<Toilet> toilets = null;
    	
    	// No ORDER BY is given, so toilets come back in whatever order the database returns them.
    	Cursor cursor = db.query(TOILET_BASIC_INFO_TABLE, toiletColumns, null, null, null, null, null, null); 
    	try {
    		Log.d(TAG, "getToilets cursor.getCount()" + String.valueOf(cursor.getCount()));
    		
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				// Column: 0 - _ID, 1 - Category, 2 - District Code, 3 - Area Name, 4 - Toilet Name, 5 - Detailed Location, 6 - Latitude,
    				// 7 - Longitude, 8 - IsMaleToilet, 9 - IsFemaleToilet, 10 - IsDisabledToilet, 11 - HasToiletPaper, 12 - HasBabyChanging,
    				// 13 - HasShowers, 14 - HasDrinkingWater, 15 - KeyRequired, 16 - KeyRetrievalMethod, 17 - Remarks, 18 - CreateBy, 19 - LastUpdateDate
    				if (cursor.isNull(0) || cursor.getString(0).isEmpty()){
    					// Rows with a null or empty id are skipped. The cursor has to be advanced
    					// before continue, or the while loop would read the same row forever.
    					cursor.moveToNext();
    					continue;
    				}
    				
    				// This try wraps a single row, so a row whose conversion throws is skipped and
    				// the loop moves on to the next one.
    				try {
    					Toilet toilet = new Toilet();
    					
    					toilet.setId(cursor.getString(0));
    					
    					// Each setter runs only for a non-NULL column, so a NULL value leaves
    					// whatever default the Toilet already holds.
    					if (!cursor.isNull(1)) {
    						toilet.setCategory(cursor.getString(1));
    					}
    					
    					if (!cursor.isNull(2)) {
    						toilet.setDistrictCode(cursor.getString(2));
    					}
    					
    					if (!cursor.isNull(3)) {
    						toilet.setAreaName(cursor.getString(3));
    					}
    					
    					if (!cursor.isNull(4)) {
    						toilet.setToiletName(cursor.getString(4));
    					}
    					
    					if (!cursor.isNull(5)) {
    						toilet.setDetailLocation(cursor.getString(5));
    					}
    					
    					if (!cursor.isNull(6)) {
    						toilet.setLatitude(cursor.getDouble(6));
    					}
    					
    					if (!cursor.isNull(7)) {
    						toilet.setLongitude(cursor.getDouble(7));
    					}
    					
    					if (!cursor.isNull(8)) {
    						// The stored flags are read back as ints and passed to the setters
    						// that take ints.
    						toilet.setMaleToilet(cursor.getInt(8));
    					}
    					
    					if (!cursor.isNull(9)) {
    						toilet.setFemaleToilet(cursor.getInt(9));
    					}
    					
    					if (!cursor.isNull(10)) {
    						toilet.setDisabledToilet(cursor.getInt(10));
    					}
    					
    					if (!cursor.isNull(11)) {
    						toilet.setToiletPaper(cursor.getInt(11));
    					}
    					
    					if (!cursor.isNull(12)) {
    						toilet.setBabyChange(cursor.getInt(12));
    					}
    					
    					if (!cursor.isNull(13)) {
    						toilet.setShower(cursor.getInt(13));
    					}
    					
    					if (!cursor.isNull(14)) {
    						toilet.setDrinkingWater(cursor.getInt(14));
    					}
    					
    					if (!cursor.isNull(15)) {
    						toilet.setKeyRequired(cursor.getInt(15));
    					}
    					
    					if (!cursor.isNull(16)) {
    						toilet.setKeyRetrievalMethod(cursor.getString(16));
    					}
    					
    					if (!cursor.isNull(17)) {
    						toilet.setRemarks(cursor.getString(17));
    					}
    					
    					if (!cursor.isNull(18)) {
    						toilet.setCreateBy(cursor.getString(18));
    					}
    					
    					if (!cursor.isNull(19)) {
    						// The schema's zero timestamp default isn't NULL, so it also reaches
    						// this parser for rows that were written without a date.
    						toilet.setLastUpdatedDate(Utilities.getDBUtilDateByTimestamp(cursor.getString(19)));
    					}
    					
    					// The list is created on the first converted row, which keeps the result
    					// null for an empty table.
    					if(toilets == null) {
    						toilets = new ArrayList<Toilet>();
    					}
    					toilets.add(toilet);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				cursor.moveToNext();
    			}
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	return toilets;
    }
    
    /**
     * Returns toilets joined with their scores and comments. With a usable location, rows are
     * limited to a box of 0.01 degrees around it and kept only if closer than
     * filteredWithinCurrentLocationInMeters. Without one, toilets are paged by name using from and
     * limit, and the distance test still runs on the distance each Toilet holds by default.
     */
    public ArrayList<Toilet> getToiletsByLocation(double currentLatitude, double currentLongitude, int limit, int from, int filteredWithinCurrentLocationInMeters) {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	ArrayList<Toilet> toilets = null;
    	
    	String orderBy = TOILET_BASIC_INFO_TABLE + "." + TOILET_NAME + " ASC ";
    	
    	LatLng ll = null; 
    	// Both coordinates must be strictly positive to count as a location. So 0,0 means no
    	// location, and so does any point with a negative latitude or longitude.
    	if (currentLatitude > 0 && currentLongitude > 0) {
    		// user's current location available, show points around the user's current location
    		ll = new LatLng(currentLatitude, currentLongitude);
    		
			orderBy = "((" + currentLatitude + " - " + LATITUDE 
					+ ") * (" + currentLatitude + " - " + LATITUDE 
					+ ") + (" + currentLongitude + " - " + LONGITUDE
					+ ") * (" + currentLongitude + " - "
					+ LONGITUDE + ") * " + Math.pow(Math.cos(Math.toRadians(currentLatitude)), 2) + ")";
		}
    	Log.d(TAG, "OrderBy: " + orderBy);
    	// SQLite reads LIMIT a,b as offset a and row count b. A negative from becomes 0 and a
    	// limit of zero or less becomes DefaultValue.GET_TOILETS_LIMIT. Example: from = -3 and
    	// limit = 0 give offset 0 and the default count.
    	String limitIndex = "'" + ((from < 0) ? 0 : from) + "','" + (limit > 0 ? limit : DefaultValue.GET_TOILETS_LIMIT) + "'";
    	
    	// Selects 20 basic columns followed by 10 extended ones, and the reader below depends on
    	// this exact order for indexes 0 to 29. The LEFT JOIN keeps toilets that have no extended
    	// row; their score columns come back NULL.
    	StringBuilder query = new StringBuilder("SELECT ").append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_TYPE).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(DISTRICT_CODE).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(AREA_NAME).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_NAME).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(DETAIL_LOCATION).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(LATITUDE).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(LONGITUDE).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_MALE_TOILET).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_FEMALE_TOILET).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_DISABLED_TOILET).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_TOILET_PAPER).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_BABY_CHANGE).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_SHOWER).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_DRINKING_WATER).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_KEY_REQUIRED).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(KEY_RETRIEVAL_METHOD).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(REMARKS).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(CREATE_BY).append(", ")
														  .append(TOILET_BASIC_INFO_TABLE).append(".").append(LAST_UPDATE_DATE).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OVERALL).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OUTLOOK).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_FACILITY).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_LIGHT).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_SIZE).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CLEAN).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_VENTILATION).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CONVENIENCE).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_MALE).append(", ")
														  .append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_FEMALE)
														.append(" FROM ")
														.append(TOILET_BASIC_INFO_TABLE)
														.append(" LEFT JOIN ")
														.append(TOILET_EXTENDED_INFO_TABLE)
														.append(" ON ")
														.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(_ID)
														.append(" = ")
														.append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID);

		// With a location, only the box filter is appended and the statement has no ORDER BY or
		// LIMIT, so from and limit take effect only when no location is given. A 0.01 degree
		// difference in latitude is about 1.1 km.
		if (ll != null) {
			query.append(" WHERE ((abs(")
				.append(LATITUDE)
				.append(" - ")
				.append(currentLatitude)
				.append(")) < 0.01 and (abs(")
				.append(LONGITUDE)
				.append(" - ")
				.append(currentLongitude)
				.append(")) < 0.01);");
		} else {
			// Without a location, every toilet is paged in ascending name order.
			query.append(" ORDER BY ").append(orderBy).append(" LIMIT ").append(limitIndex).append(" ;");
		}
    	
		Log.d(TAG, query.toString());

		// Passes no bind arguments: every value in this statement is a number written directly
		// into the SQL text.
		Cursor cursor = db.rawQuery(query.toString(), null);
    	try {
    		Log.d(TAG, "getToilets cursor.getCount()" + String.valueOf(cursor.getCount()));
    		
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				// Column: 0 - _ID, 1 - Category, 2 - District Code, 3 - Area Name, 4 - Toilet Name, 5 - Detailed Location, 6 - Latitude,
    				// 7 - Longitude, 8 - IsMaleToilet, 9 - IsFemaleToilet, 10 - IsDisabledToilet, 11 - HasToiletPaper, 12 - HasBabyChanging,
    				// 13 - HasShowers, 14 - HasDrinkingWater, 15 - KeyRequired, 16 - KeyRetrievalMethod, 17 - Remarks, 18 - CreateBy, 19 - LastUpdateDate,
    				// 20 - AvgScoreOverall, 21 - AvgScoreOutlook, 22 - AvgScoreFacility, 23 - AvgScoreLight, 24 - AvgScoreSize, 25 - AvgScoreClean,
    				// 26 - AvgScoreVentilation, 27 - AvgScoreConvenience, 28 - AvgWaitingTimeMale, 29 - AvgWaitingTimeFemale
    				if (cursor.isNull(0) || cursor.getString(0).isEmpty()){
    					// Rows with a null or empty id are skipped, and the cursor is advanced
    					// first so the loop can't stall on them.
    					cursor.moveToNext();
    					continue;
    				}
    				
    				// This try wraps a single row. A row that fails to convert is dropped, and the
    				// rows after it are still read.
    				try {
    					Toilet toilet = new Toilet();
    					
    					toilet.setId(cursor.getString(0));
    					
    					if (!cursor.isNull(1)) {
    						toilet.setCategory(cursor.getString(1));
    					}
    					
    					if (!cursor.isNull(2)) {
    						toilet.setDistrictCode(cursor.getString(2));
    					}
    					
    					if (!cursor.isNull(3)) {
    						toilet.setAreaName(cursor.getString(3));
    					}
    					
    					if (!cursor.isNull(4)) {
    						toilet.setToiletName(cursor.getString(4));
    					}
    					
    					if (!cursor.isNull(5)) {
    						toilet.setDetailLocation(cursor.getString(5));
    					}
    					
    					if (!cursor.isNull(6)) {
    						toilet.setLatitude(cursor.getDouble(6));
    					}
    					
    					if (!cursor.isNull(7)) {
    						toilet.setLongitude(cursor.getDouble(7));
    					}
    					
    					if (!cursor.isNull(8)) {
    						toilet.setMaleToilet(cursor.getInt(8));
    					}
    					
    					if (!cursor.isNull(9)) {
    						toilet.setFemaleToilet(cursor.getInt(9));
    					}
    					
    					if (!cursor.isNull(10)) {
    						toilet.setDisabledToilet(cursor.getInt(10));
    					}
    					
    					if (!cursor.isNull(11)) {
    						toilet.setToiletPaper(cursor.getInt(11));
    					}
    					
    					if (!cursor.isNull(12)) {
    						toilet.setBabyChange(cursor.getInt(12));
    					}
    					
    					if (!cursor.isNull(13)) {
    						toilet.setShower(cursor.getInt(13));
    					}
    					
    					if (!cursor.isNull(14)) {
    						toilet.setDrinkingWater(cursor.getInt(14));
    					}
    					
    					if (!cursor.isNull(15)) {
    						toilet.setKeyRequired(cursor.getInt(15));
    					}
    					
    					if (!cursor.isNull(16)) {
    						toilet.setKeyRetrievalMethod(cursor.getString(16));
    					}
    					
    					if (!cursor.isNull(17)) {
    						toilet.setRemarks(cursor.getString(17));
    					}
    					
    					if (!cursor.isNull(18)) {
    						toilet.setCreateBy(cursor.getString(18));
    					}
    					
    					if (!cursor.isNull(19)) {
    						toilet.setLastUpdatedDate(Utilities.getDBUtilDateByTimestamp(cursor.getString(19)));
    					}
    					
    					if (!cursor.isNull(20)) {
    						toilet.setScoreOverall(cursor.getDouble(20));
    					}
    					
    					if (!cursor.isNull(21)) {
    						toilet.setScoreOutlook(cursor.getDouble(21));
    					}
    					
    					if (!cursor.isNull(22)) {
    						toilet.setScoreFacility(cursor.getDouble(22));
    					}
    					
    					if (!cursor.isNull(23)) {
    						toilet.setScoreLight(cursor.getDouble(23));
    					}
    					
    					if (!cursor.isNull(24)) {
    						toilet.setScoreSize(cursor.getDouble(24));
    					}
    					
    					if (!cursor.isNull(25)) {
    						toilet.setScoreClean(cursor.getDouble(25));
    					}
    					
    					if (!cursor.isNull(26)) {
    						toilet.setScoreVentilation(cursor.getDouble(26));
    					}
    					
    					if (!cursor.isNull(27)) {
    						toilet.setScoreConvenience(cursor.getDouble(27));
    					}
    					
    					if (!cursor.isNull(28)) {
    						toilet.setWaitingTimeMale(cursor.getDouble(28));
    					}
    					
    					if (!cursor.isNull(29)) {
    						toilet.setWaitingTimeFemale(cursor.getDouble(29));
    					}
    					
    					// Distance in meters is set only when the caller's location was usable and
    					// the toilet's own coordinates are both positive. Otherwise it stays at
    					// the Toilet's default.
    					if (toilet.getLatitude() > 0 && toilet.getLongitude() > 0 && ll != null) {
    						toilet.setDistance(SphericalUtil.computeDistanceBetween(
    								ll, new LatLng(toilet.getLatitude(), toilet.getLongitude())));
    					}
    					
    					// Comment columns: 0 - _ID, 1 - ToiletId, 2 - UserName, 3 - Content, 4 - SubmitDate, 5 - AvgScore
    					String[] commentColumns = new String[] {_ID, TOILET_ID, USERNAME, CONTENT, SUBMIT_DATE, AVG_SCORE};
    					// Comments are fetched per toilet on the same open connection, with the id
    					// bound as an argument, which means one extra query for each toilet row.
    					String selectionClause = " " + TOILET_ID + " = ? ";
    					String[] selectionArgs = {toilet.getId()};
    					Cursor cursorComments = db.query(TOILET_COMMENT_TABLE, commentColumns, selectionClause, selectionArgs, null, null, null, null);
    					try {
    						Log.d(TAG, "toilet id: " + toilet.getId());
    						Log.d(TAG, "toilet name: " + toilet.getAreaName());
    						Log.d(TAG, "getComments cursor.getCount(): " + String.valueOf(cursorComments.getCount()));
    						
    			    		if (cursorComments.getCount() > 0){
    			    			cursorComments.moveToFirst();
    			    			while (!cursorComments.isAfterLast()) {
    			    				// Comment rows with a null or empty toilet_id are skipped, and
    			    				// the cursor is still advanced below.
    			    				if (!cursorComments.isNull(1) && !cursorComments.getString(1).isEmpty()){
	    			    				// Comment is an inner class, so it has to be created
	    			    				// through the toilet instance that owns it.
	    			    				Toilet.Comment comment = toilet.new Comment();
	    			    				if (!cursorComments.isNull(2)) {
	    			    					comment.setUserName(cursorComments.getString(2));
	    			    				}
	    			    				
	    			    				if (!cursorComments.isNull(3)) {
	    			    					comment.setContent(cursorComments.getString(3));
	    			    				}
	    			    				
	    			    				if (!cursorComments.isNull(4)) {
	    			    					comment.setSubmitDate(Utilities.getDBUtilDateByTimestamp(cursorComments.getString(4)));
	    			    				}
	    			    				
	    			    				if (!cursorComments.isNull(5)) {
	    			    					comment.setAverageScore(cursorComments.getDouble(5));
	    			    				}
	    			    				
	    			    				toilet.addComment(comment);
    			    				}
    			    				
    								cursorComments.moveToNext();
    			    			}
    			    		}
    					} catch (Exception e) {
    						e.printStackTrace();
    					} finally {
    						// The comment cursor is closed even if reading comments fails. In that
    						// case the toilet is kept with whatever comments were read before the
    						// failure.
    						cursorComments.close();
    					}
    					
    					// The list is created as soon as any row converts, so an empty list rather
    					// than null comes back when rows were read but none passed the distance
    					// test.
    					if (toilets == null) {
    						toilets = new ArrayList<Toilet>();
    					}
    					
    					// The test is strict less-than, so a toilet exactly at the limit is
    					// dropped. Example: with a limit of 500, a toilet at 499.9 m is kept and
    					// one at 500 m is not.
    					if (toilet.getDistance() < filteredWithinCurrentLocationInMeters) {
    						toilets.add(toilet);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				cursor.moveToNext();
    			}
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	return toilets;
    }
    
    /**
     * Searches toilets by type, facility, district and keyword, joined with their scores and
     * comments. When criteria are present, the conditions are joined with AND and results are
     * ordered by distance from a usable location, or by name. Without criteria, it falls back to
     * the same box or name-page query as getToiletsByLocation. At the end, SearchCriteria.isEmpty
     * decides whether every row is kept or only those nearer than maxDistanceLimit.
     */
    public ArrayList<Toilet> getToiletsBySearch(double currentLatitude, double currentLongitude, SearchCriteria criteria, int maxDistanceLimit) {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);

		// Show points around the user's current location for searching and order by the distance between the user's current location and the recorded location
    	LatLng ll = null; 
    	String orderBy = TOILET_BASIC_INFO_TABLE + "." + TOILET_NAME + " ASC ";
    	// As in getToiletsByLocation, only strictly positive coordinates count as a location.
    	if (currentLatitude > 0 && currentLongitude > 0) {
    		ll = new LatLng(currentLatitude, currentLongitude);
    		
			// Squared flat-earth distance in degrees, dLat² + dLon²·cos²(lat), where the cosine
			// shrinks longitude steps away from the equator. Example at latitude 60: cos² is 0.25,
			// so 0.02 degrees of longitude weighs the same as 0.01 of latitude. The expression is
			// only used to sort, so no square root is needed.
			orderBy = "((" + currentLatitude + " - " + LATITUDE 
					+ ") * (" + currentLatitude + " - " + LATITUDE 
					+ ") + (" + currentLongitude + " - " + LONGITUDE
					+ ") * (" + currentLongitude + " - "
					+ LONGITUDE + ") * " + Math.pow(Math.cos(Math.toRadians(currentLatitude)), 2) + ")";
		}
    	Log.d(TAG, "OrderBy: " + orderBy);
    	// Fixed page of offset 0 and DefaultValue.GET_TOILETS_LIMIT rows. Searches have no way to
    	// ask for a later page.
    	String limitIndex = "'" + 0 + "','" + DefaultValue.GET_TOILETS_LIMIT + "'";

    	// Same 30 columns in the same order as getToiletsByLocation, because the reader below uses
    	// the same indexes 0 to 29.
    	StringBuilder query = new StringBuilder("SELECT ").append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_TYPE).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(DISTRICT_CODE).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(AREA_NAME).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_NAME).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(DETAIL_LOCATION).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(LATITUDE).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(LONGITUDE).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_MALE_TOILET).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_FEMALE_TOILET).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_DISABLED_TOILET).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_TOILET_PAPER).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_BABY_CHANGE).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_SHOWER).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_DRINKING_WATER).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_KEY_REQUIRED).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(KEY_RETRIEVAL_METHOD).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(REMARKS).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(CREATE_BY).append(", ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(LAST_UPDATE_DATE).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OVERALL).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OUTLOOK).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_FACILITY).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_LIGHT).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_SIZE).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CLEAN).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_VENTILATION).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CONVENIENCE).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_MALE).append(", ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_FEMALE)
															.append(" FROM ")
															.append(TOILET_BASIC_INFO_TABLE)
															.append(" LEFT JOIN ")
															.append(TOILET_EXTENDED_INFO_TABLE)
															.append(" ON ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(_ID)
															.append(" = ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID);
    	
    	// Values bound to the "?" placeholders of the query
    	ArrayList<String> queryArgs = new ArrayList<String>();
    	// The criteria count as non-empty only if at least one of the lists or strings has
    	// content. A SearchCriteria whose lists are all empty is handled here the same as null.
    	boolean criteriaNotEmpty = (criteria != null) && 
    								(
    										(criteria.getTypeCriteria() != null && !criteria.getTypeCriteria().isEmpty())
    										|| (criteria.getFacilityCriteria() != null && !criteria.getFacilityCriteria().isEmpty())
    										|| (criteria.getDistrict() != null && criteria.getDistrict().getDistrictCode() != null && !criteria.getDistrict().getDistrictCode().isEmpty()) 
    										|| (criteria.getKeyword() != null && !criteria.getKeyword().isEmpty())
    								);
    	if (criteriaNotEmpty) {
    		query.append(" WHERE ");
    		ArrayList<SearchCriteria.TypeCriteria> typeCriteria = null;
    		// isFirstCriteria records whether a condition has been written yet, so " AND " is
    		// added only between conditions and never right after WHERE.
    		boolean isFirstCriteria = true;
    		if (criteria.getTypeCriteria() != null && !criteria.getTypeCriteria().isEmpty()) {
    			typeCriteria = criteria.getTypeCriteria();
    			// Each selected type adds an "= 1" test on its flag column, and the tests are
    			// joined with AND. So choosing Male and Female returns only toilets that have both
    			// flags set.
    			if (typeCriteria.contains(SearchCriteria.TypeCriteria.Male)) {
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_MALE_TOILET).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    			
    			if (typeCriteria.contains(SearchCriteria.TypeCriteria.Female)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_FEMALE_TOILET).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    			
    			if (typeCriteria.contains(SearchCriteria.TypeCriteria.Disabled)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_DISABLED_TOILET).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    		}
    		
    		ArrayList<SearchCriteria.FacilityCriteria> facilityCriteria = null;
    		if (criteria.getFacilityCriteria() != null && !criteria.getFacilityCriteria().isEmpty()) {
    			facilityCriteria = criteria.getFacilityCriteria();
    			// Facilities are added the same way: each selected one requires its flag to be 1,
    			// on top of any type conditions.
    			if (facilityCriteria.contains(SearchCriteria.FacilityCriteria.Paper)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_TOILET_PAPER).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    			
    			if (facilityCriteria.contains(SearchCriteria.FacilityCriteria.Baby)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_BABY_CHANGE).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    			
    			if (facilityCriteria.contains(SearchCriteria.FacilityCriteria.Shower)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_SHOWER).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    			
    			if (facilityCriteria.contains(SearchCriteria.FacilityCriteria.Water)) {
    				if (!isFirstCriteria)
    					query.append(" AND ");
    				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_DRINKING_WATER).append(" = 1 ");
    				isFirstCriteria = false;
        		}
    		}
    		
    		if (criteria.getDistrict() != null && criteria.getDistrict().getDistrictCode() != null && !criteria.getDistrict().getDistrictCode().isEmpty()) {
    			District district = criteria.getDistrict();
    			if (!isFirstCriteria)
					query.append(" AND ");
				// The district code is bound through a ? placeholder and must equal the stored
				// code exactly, so a parent code doesn't match toilets stored under a
				// sub-district's code.
				query.append(TOILET_BASIC_INFO_TABLE).append(".").append(DISTRICT_CODE).append(" = ? ");
				// queryArgs must follow the order of the ? marks in the SQL text: the district
				// code first, then the three keyword patterns.
				queryArgs.add(district.getDistrictCode());
				isFirstCriteria = false;
    		}
    		
			if (criteria.getKeyword() != null && !criteria.getKeyword().isEmpty()) {
				String keyword = criteria.getKeyword();
				if (!isFirstCriteria)
					query.append(" AND ");
				// The parentheses keep the OR across the three text columns together, so it is
				// ANDed with the other conditions as one. This branch appends ORDER BY but no
				// LIMIT, so a keyword search returns every match.
				query.append(" ( ").append(TOILET_BASIC_INFO_TABLE).append(".").append(AREA_NAME).append(" LIKE ?").append(" OR ")
					 		.append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_NAME).append(" LIKE ?").append(" OR ")
					 		.append(TOILET_BASIC_INFO_TABLE).append(".").append(DETAIL_LOCATION).append(" LIKE ?").append(" ) ")
					 .append(" ORDER BY ").append(orderBy).append(" ;");
				// Wrapping the keyword in % makes a substring match; for example "park" matches
				// "Central Park Station". SQLite's LIKE ignores ASCII case by default.
				String likePattern = "%" + keyword + "%";
				queryArgs.add(likePattern);
				queryArgs.add(likePattern);
				queryArgs.add(likePattern);
			} else {
				// With criteria but no keyword, results are ordered and capped at the fixed page.
				query.append(" ORDER BY ").append(orderBy).append(" LIMIT ").append(limitIndex).append(" ;");
			}
		} else {
			// With no criteria, the query takes the same path as getToiletsByLocation: the box
			// filter with no ORDER BY when a location exists, or name order with the fixed page.
			if (ll != null) {
				query.append(" WHERE ((abs(")
					.append(LATITUDE)
					.append(" - ")
					.append(currentLatitude)
					.append(")) < 0.01 and (abs(")
					.append(LONGITUDE)
					.append(" - ")
					.append(currentLongitude)
					.append(")) < 0.01);");
			} else {
				query.append(" ORDER BY ").append(orderBy).append(" LIMIT ").append(limitIndex).append(" ;");
			}
		}
    	
		Log.d(TAG, query.toString());

		// Null is passed when nothing was bound, because in that case the SQL text contains no ?
		// marks.
		Cursor cursor = db.rawQuery(query.toString(), queryArgs.isEmpty() ? null : queryArgs.toArray(new String[queryArgs.size()]));
    	ArrayList<Toilet> toilets = null;
    	try {
    		Log.d(TAG, "getToilets cursor.getCount()" + String.valueOf(cursor.getCount()));
    		
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			// Column: 0 - _ID, 1 - Category, 2 - District Code, 3 - Area Name, 4 - Toilet Name, 5 - Detailed Location, 6 - Latitude,
    			// 7 - Longitude, 8 - IsMaleToilet, 9 - IsFemaleToilet, 10 - IsDisabledToilet, 11 - HasToiletPaper, 12 - HasBabyChanging,
    			// 13 - HasShowers, 14 - HasDrinkingWater, 15 - KeyRequired, 16 - KeyRetrievalMethod, 17 - Remarks, 18 - CreateBy, 19 - LastUpdateDate,
    			// 20 - AvgScoreOverall, 21 - AvgScoreOutlook, 22 - AvgScoreFacility, 23 - AvgScoreLight, 24 - AvgScoreSize, 25 - AvgScoreClean,
    			// 26 - AvgScoreVentilation, 27 - AvgScoreConvenience, 28 - AvgWaitingTimeMale, 29 - AvgWaitingTimeFemale
    			while (!cursor.isAfterLast()) {
    				// Rows with a null or empty id are skipped, and the cursor is advanced before
    				// continue so the loop still moves forward.
    				if (cursor.isNull(0) || cursor.getString(0).isEmpty()){
    					cursor.moveToNext();
    					continue;
    				}
    				
    				// This try wraps a single row, so one row that fails to convert doesn't end
    				// the search.
    				try {
	    				Toilet toilet = new Toilet();
	    				toilet.setId(cursor.getString(0));
	    				
	    				if (!cursor.isNull(1)) {
	    					toilet.setCategory(cursor.getString(1));
	    				}
	    				
	    				if (!cursor.isNull(2)) {
	    					toilet.setDistrictCode(cursor.getString(2));
	    				}
	    				
	    				if (!cursor.isNull(3)) {
	    					toilet.setAreaName(cursor.getString(3));
	    				}
	    				
	    				if (!cursor.isNull(4)) {
	    					toilet.setToiletName(cursor.getString(4));
	    				}
	    				
	    				if (!cursor.isNull(5)) {
	    					toilet.setDetailLocation(cursor.getString(5));
	    				}
	    				
	    				if (!cursor.isNull(6)) {
	    					toilet.setLatitude(cursor.getDouble(6));
	    				}
	    				
	    				if (!cursor.isNull(7)) {
	    					toilet.setLongitude(cursor.getDouble(7));
	    				}
	    				
	    				if (!cursor.isNull(8)) {
	    					toilet.setMaleToilet(cursor.getInt(8));
	    				}
	    				
	    				if (!cursor.isNull(9)) {
	    					toilet.setFemaleToilet(cursor.getInt(9));
	    				}
	    				
	    				if (!cursor.isNull(10)) {
	    					toilet.setDisabledToilet(cursor.getInt(10));
	    				}
	    				
	    				if (!cursor.isNull(11)) {
	    					toilet.setToiletPaper(cursor.getInt(11));
	    				}
	    				
	    				if (!cursor.isNull(12)) {
	    					toilet.setBabyChange(cursor.getInt(12));
	    				}
	    				
	    				if (!cursor.isNull(13)) {
	    					toilet.setShower(cursor.getInt(13));
	    				}
	    				
	    				if (!cursor.isNull(14)) {
	    					toilet.setDrinkingWater(cursor.getInt(14));
	    				}
	    				
	    				if (!cursor.isNull(15)) {
	    					toilet.setKeyRequired(cursor.getInt(15));
	    				}
	    				
	    				if (!cursor.isNull(16)) {
	    					toilet.setKeyRetrievalMethod(cursor.getString(16));
	    				}
	    				
	    				if (!cursor.isNull(17)) {
	    					toilet.setRemarks(cursor.getString(17));
	    				}
	    				
	    				if (!cursor.isNull(18)) {
	    					toilet.setCreateBy(cursor.getString(18));
	    				}
	    				
	    				if (!cursor.isNull(19)) {
	    					toilet.setLastUpdatedDate(Utilities.getDBUtilDateByTimestamp(cursor.getString(19)));
	    				}
	    				
	    				if (!cursor.isNull(20)) {
	    					toilet.setScoreOverall(cursor.getDouble(20));
	    				}
	    				
	    				if (!cursor.isNull(21)) {
	    					toilet.setScoreOutlook(cursor.getDouble(21));
	    				}
	    				
	    				if (!cursor.isNull(22)) {
	    					toilet.setScoreFacility(cursor.getDouble(22));
	    				}
	    				
	    				if (!cursor.isNull(23)) {
	    					toilet.setScoreLight(cursor.getDouble(23));
	    				}
	    				
	    				if (!cursor.isNull(24)) {
	    					toilet.setScoreSize(cursor.getDouble(24));
	    				}
	    				
	    				if (!cursor.isNull(25)) {
	    					toilet.setScoreClean(cursor.getDouble(25));
	    				}
	    				
	    				if (!cursor.isNull(26)) {
	    					toilet.setScoreVentilation(cursor.getDouble(26));
	    				}
	    				
	    				if (!cursor.isNull(27)) {
	    					toilet.setScoreConvenience(cursor.getDouble(27));
	    				}
	    				
	    				if (!cursor.isNull(28)) {
	    					toilet.setWaitingTimeMale(cursor.getDouble(28));
	    				}
	    				
	    				if (!cursor.isNull(29)) {
	    					toilet.setWaitingTimeFemale(cursor.getDouble(29));
	    				}
	    				
	    				// Distance is set only when the caller's location was usable and the
	    				// toilet has positive coordinates. Otherwise the later distance test sees
	    				// the Toilet's default value.
	    				if (toilet.getLatitude() > 0 && toilet.getLongitude() > 0 && ll != null) {
	    					toilet.setDistance(SphericalUtil.computeDistanceBetween(
	    							ll, new LatLng(toilet.getLatitude(), toilet.getLongitude())));
	    				}
	    				
	    				// Comment columns: 0 - _ID, 1 - ToiletId, 2 - UserName, 3 - Content, 4 - SubmitDate, 5 - AvgScore
	    				String[] commentColumns = new String[] {_ID, TOILET_ID, USERNAME, CONTENT, SUBMIT_DATE, AVG_SCORE};
						String selectionClause = " " + TOILET_ID + " = ? ";
						String[] selectionArgs = {toilet.getId()};
						// Comments are fetched per toilet, with its id bound, on the connection
						// that is still open for the main cursor.
						Cursor cursorComments = db.query(TOILET_COMMENT_TABLE, commentColumns, selectionClause, selectionArgs, null, null, null, null);
	    				try {
	    					Log.d(TAG, "toilet id: " + toilet.getId());
	    					Log.d(TAG, "toilet name: " + toilet.getAreaName());
	    					Log.d(TAG, "getComments cursor.getCount(): " + String.valueOf(cursorComments.getCount()));
	    					
	    		    		if (cursorComments.getCount() > 0){
	    		    			cursorComments.moveToFirst();
	    		    			while (!cursorComments.isAfterLast()) {
	    		    				// Comment rows with a null or empty toilet_id are skipped, and
	    		    				// the cursor still moves on below.
	    		    				if (!cursorComments.isNull(1) && !cursorComments.getString(1).isEmpty()){
		    		    				Toilet.Comment comment = toilet.new Comment();
		    		    				if (!cursorComments.isNull(2)) {
		    		    					comment.setUserName(cursorComments.getString(2));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(3)) {
		    		    					comment.setContent(cursorComments.getString(3));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(4)) {
		    		    					comment.setSubmitDate(Utilities.getDBUtilDateByTimestamp(cursorComments.getString(4)));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(5)) {
		    		    					comment.setAverageScore(cursorComments.getDouble(5));
		    		    				}
		    		    				
		    		    				toilet.addComment(comment);
	    		    				}
	    		    				
	    							cursorComments.moveToNext();
	    		    			}
	    		    		}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				} finally {
	    					// The comment cursor is closed even when reading comments fails. The
	    					// toilet is still added with the comments gathered so far.
	    					cursorComments.close();
	    				}
	    				
	    				// As in getToiletsByLocation, an empty list rather than null comes back
	    				// when rows were read but all of them were filtered out. The distance test
	    				// uses maxDistanceLimit, and with no location the distance was never set.
	    				if (toilets == null) {
	    					toilets = new ArrayList<Toilet>();
	    				}
	    				
						// Filter toilets by different criteria
						if (criteria != null && !criteria.isEmpty()) {
							// Filter criteria is available, add to the list of toilets directly
							toilets.add(toilet);
						} else if (toilet.getDistance() < maxDistanceLimit) {
							// not filter criteria available, filter by the distance which user's current location to the toilet's location
							toilets.add(toilet);
						}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				cursor.moveToNext();
    			}
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	return toilets;
    }

    
    /*************************************************************
     *  Toilet Extended Info
     *************************************************************/
    private void createToiletExtendedInfoTable(SQLiteDatabase db) {
        // _ID holds the same toilet id as the basic table and is the join key. Every score column
        // is NOT NULL with default 0, so a toilet that has an extended row never reads NULL
        // scores; NULLs appear only when the row is missing.
        String CREATE_TOILET_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " + TOILET_EXTENDED_INFO_TABLE + " (" + "`" +_ID+ "`" + " VARCHAR(255) PRIMARY KEY NOT NULL DEFAULT ''," +
        																		"`" +AVG_SCORE_OVERALL+ "` DOUBLE NOT NULL DEFAULT 0, " +
        						                                                "`" +AVG_SCORE_OUTLOOK+ "` DOUBLE NOT NULL DEFAULT 0, " + 
        						                                                "`" +AVG_SCORE_FACILITY+ "` DOUBLE NOT NULL DEFAULT 0, " +
        						                                                "`" +AVG_SCORE_LIGHT+ "` DOUBLE NOT NULL DEFAULT 0, " + 
        						                                                "`" +AVG_SCORE_SIZE+ "` DOUBLE NOT NULL DEFAULT 0, " +
        						                                                "`" +AVG_SCORE_CLEAN+ "` DOUBLE NOT NULL DEFAULT 0, " + 
        						                                                "`" +AVG_SCORE_VENTILATION+ "` DOUBLE NOT NULL DEFAULT 0, " +
        						                                                "`" +AVG_SCORE_CONVENIENCE+ "` DOUBLE NOT NULL DEFAULT 0, " +
        						                                                "`" +AVG_WAITING_TIME_MALE+ "` DOUBLE NOT NULL DEFAULT 0, " + 
        						                                                "`" +AVG_WAITING_TIME_FEMALE+ "` DOUBLE NOT NULL DEFAULT 0);";
        db.execSQL(CREATE_TOILET_INFO_TABLE);
    }
    
    /**
     * Replaces all scores and all comments with those carried by the given toilets, leaving basic
     * info untouched. Null or empty input returns false before anything is deleted.
     */
    public boolean resetToiletExtendedInfo(ArrayList<Toilet> toilets){
    	if (toilets == null || toilets.isEmpty()) return false;
    	
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try{
    		// Both deletes commit before the transaction starts. If the inserts fail and roll
    		// back, scores and comments are left empty.
    		int toiletExtendedInfoDeleteRows = db.delete(TOILET_EXTENDED_INFO_TABLE, null, null);
			int toiletCommentsDeleteRows = db.delete(TOILET_COMMENT_TABLE, null, null);
	    	Log.d(TAG, "toiletExtendedInfoDeleteRows: " + String.valueOf(toiletExtendedInfoDeleteRows));
	    	Log.d(TAG, "toiletCommentsDeleteRows: " + String.valueOf(toiletCommentsDeleteRows));
	    	
	    	db.beginTransaction();
	    	for (int i = 0; i < toilets.size(); i++) {
    			Toilet toilet = toilets.get(i);
    			if(toilet != null) {
    				ContentValues cv = new ContentValues();
    				// A row whose id has no matching basic info row is stored, but the joined
    				// readers, which start from the basic table, never return it.
    				cv.put(_ID, toilet.getId());
    				cv.put(AVG_SCORE_OVERALL, toilet.getScoreOverall());
    				cv.put(AVG_SCORE_OUTLOOK, toilet.getScoreOutlook());
    				cv.put(AVG_SCORE_FACILITY, toilet.getScoreFacility());
    				// getScoreLighting fills AVG_SCORE_LIGHT, and the readers give it back through
    				// setScoreLight.
    				cv.put(AVG_SCORE_LIGHT, toilet.getScoreLighting());
    				cv.put(AVG_SCORE_SIZE, toilet.getScoreSize());
    				cv.put(AVG_SCORE_CLEAN, toilet.getScoreClean());
    				cv.put(AVG_SCORE_VENTILATION, toilet.getScoreVentilation());
    				cv.put(AVG_SCORE_CONVENIENCE, toilet.getScoreConvenience());
    				cv.put(AVG_WAITING_TIME_MALE, toilet.getWaitingTimeMale());
    				cv.put(AVG_WAITING_TIME_FEMALE, toilet.getWaitingTimeFemale());
    				
    				// This is a plain insert, so a second toilet with the same id in the list
    				// fails and shows only as -1 in the log. Its comments below are still
    				// inserted.
    				long toiletInsertId = db.insert(TOILET_EXTENDED_INFO_TABLE, null, cv);
    				Log.d(TAG, "toiletInsertId: " + String.valueOf(toiletInsertId));
    				
    				// Add the toilet comments
    				if (toilet.getComments() != null && toilet.getCommentsCount() > 0) {
    					for (int j = 0; j < toilet.getComments().size(); j++) {
    						Toilet.Comment comment = toilet.getComments().get(j);
    						// Null comments are skipped and the remaining ones are still written.
    						if (comment == null) continue;
    						
    						cv = new ContentValues();
    						cv.put(TOILET_ID, toilet.getId());
    						cv.put(USERNAME, comment.getUserName());
    						cv.put(CONTENT, comment.getContent());
    						// A missing or unconvertible date leaves SUBMIT_DATE at its NOT NULL
    						// zero timestamp default.
    						if (Utilities.getDBUtilTimestamp(comment.getSubmitDate()) != null)
    							cv.put(SUBMIT_DATE, Utilities.getDBUtilTimestamp(comment.getSubmitDate()));
    						cv.put(AVG_SCORE, comment.getAverageScore());
    						
    						long toiletCommentInsertId = db.insert(TOILET_COMMENT_TABLE, null, cv);
    	    				Log.d(TAG, "toiletCommentInsertId: " + String.valueOf(toiletCommentInsertId));
    					}
    				}
    			}
    		}
	    	// Commits the scores and comments together. Without this, endTransaction rolls back
	    	// every insert from the loop.
	    	db.setTransactionSuccessful();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		// A failed delete leaves no transaction to end.
    		if (db.inTransaction()) db.endTransaction();
    		db.close();    		
    	}
    	return true;
    }
    
    /**
     * Check if there are any data in extended toilet information table
     * @return is table empty
     */
    public boolean isToiletExtendedInfoEmpty() {
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    	
    	String[] toiletColumns = new String[] {_ID, AVG_SCORE_OVERALL, AVG_SCORE_OUTLOOK,
    											AVG_SCORE_FACILITY, AVG_SCORE_LIGHT, AVG_SCORE_SIZE,
    											AVG_SCORE_CLEAN, AVG_SCORE_VENTILATION,
    											AVG_SCORE_CONVENIENCE, AVG_WAITING_TIME_MALE,
    											AVG_WAITING_TIME_FEMALE
    											};
    	// Starts as true, so a failure inside the try reports the table as empty.
    	boolean isEmpty = true;
    	
    	// Every column is selected, but only the row count is used.
    	Cursor cursor = db.query(TOILET_EXTENDED_INFO_TABLE, toiletColumns, null, null, null, null, null, null);
    	
    	try {
    		Log.d(TAG, "getToilets cursor.getCount()" + String.valueOf(cursor.getCount()));
    		if (cursor.getCount() > 0){
    			isEmpty = false;
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    	} finally {
    		cursor.close();
    		db.close();
    	}
    	
    	return isEmpty;
    }
    
    /**
     * Upserts scores per toilet and replaces that toilet's whole comment list, leaving other
     * toilets' scores and comments alone. Null or empty input returns false.
     */
    public boolean insertOrReplaceToiletExtendedInfo(ArrayList<Toilet> toilets){
    	if (toilets == null || toilets.isEmpty()) return false;
    	
    	SQLiteDatabase.loadLibs(mContext);
    	SQLiteDatabase db = this.getWritableDatabase(PASSWORD);
    	
    	try{
	    	// Score upserts, comment deletes and comment inserts for every toilet share one
	    	// transaction.
	    	db.beginTransaction();
	    	for (int i = 0; i < toilets.size(); i++) {
    			Toilet toilet = toilets.get(i);
    			if(toilet != null) {
    				ContentValues cv = new ContentValues();
    				cv.put(_ID, toilet.getId());
    				cv.put(AVG_SCORE_OVERALL, toilet.getScoreOverall());
    				cv.put(AVG_SCORE_OUTLOOK, toilet.getScoreOutlook());
    				cv.put(AVG_SCORE_FACILITY, toilet.getScoreFacility());
    				cv.put(AVG_SCORE_LIGHT, toilet.getScoreLighting());
    				cv.put(AVG_SCORE_SIZE, toilet.getScoreSize());
    				cv.put(AVG_SCORE_CLEAN, toilet.getScoreClean());
    				cv.put(AVG_SCORE_VENTILATION, toilet.getScoreVentilation());
    				cv.put(AVG_SCORE_CONVENIENCE, toilet.getScoreConvenience());
    				cv.put(AVG_WAITING_TIME_MALE, toilet.getWaitingTimeMale());
    				cv.put(AVG_WAITING_TIME_FEMALE, toilet.getWaitingTimeFemale());
    				
    				// REPLACE on the _ID key swaps the whole score row. Columns that aren't
    				// supplied would fall back to their defaults, not keep old values.
    				long toiletExtendInsertId = db.insertWithOnConflict(TOILET_EXTENDED_INFO_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    				Log.d(TAG, "toiletExtendInsertId: " + String.valueOf(toiletExtendInsertId));
    				
    				// Remove all comments of the current toilet before inserting the toilet's list of comments
    				String whereClause = TOILET_ID + " = ?";
    				String[] whereArgs = {toilet.getId()};
    				// Deleting first means a toilet sent with a null or empty comment list ends up
    				// with no stored comments. Example: with 3 stored comments and a list of 1,
    				// only that 1 remains.
    				db.delete(TOILET_COMMENT_TABLE, whereClause, whereArgs);
    				
    				// Add the toilet comments
    				if (toilet.getComments() != null && toilet.getCommentsCount() > 0) {
    					for (int j = 0; j < toilet.getComments().size(); j++) {
    						Toilet.Comment comment = toilet.getComments().get(j);
    						if (comment == null) continue;
    						
    						cv = new ContentValues();
    						cv.put(TOILET_ID, toilet.getId());
    						cv.put(USERNAME, comment.getUserName());
    						cv.put(CONTENT, comment.getContent());
    						if (Utilities.getDBUtilTimestamp(comment.getSubmitDate()) != null)
    							cv.put(SUBMIT_DATE, Utilities.getDBUtilTimestamp(comment.getSubmitDate()));
    						cv.put(AVG_SCORE, comment.getAverageScore());
    						
    						// Comment rows carry no _ID and the table has no other unique key, so
    						// REPLACE never finds an existing row to replace here.
    						long toiletCommentInsertId = db.insertWithOnConflict(TOILET_COMMENT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    	    				Log.d(TAG, "toiletCommentInsertId: " + String.valueOf(toiletCommentInsertId));
    					}
    				}
    			}
	    	}
	    	db.setTransactionSuccessful();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		Log.e(TAG, "SQLException", e);
    		return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception", e);
    		return false;
    	} finally {
    		// endTransaction rolls back unless setTransactionSuccessful ran, so one failed
    		// statement undoes every toilet's upsert and comment changes in this call.
    		db.endTransaction();
    		db.close();    		
    	}
    	return true;
    }
    
    
    /*************************************************************
     *  Toilet Details (Comment)
     *************************************************************/
    private void createToiletCommentTable(SQLiteDatabase db) {
        // _ID autoincrements, and toilet_id isn't unique, so a toilet can have any number of
        // comments. SUBMIT_DATE falls back to the zero timestamp when no date is given.
        String CREATE_TOILET_COMMENT_TABLE = "CREATE TABLE IF NOT EXISTS " + TOILET_COMMENT_TABLE + " (" + "`" +_ID+ "` INTEGER PRIMARY KEY AUTOINCREMENT," +
				               															   "`" +TOILET_ID+ "` VARCHAR(255) NOT NULL DEFAULT '', " +
				               															   "`" +USERNAME+ "` VARCHAR(255) NULL DEFAULT '', " +
				               															   "`" +CONTENT+ "` TEXT NULL DEFAULT '', " +
				               															   "`" +SUBMIT_DATE+ "` DATETIME NOT NULL DEFAULT '0000-00-00 00:00:00', " +
				               															   "`" +AVG_SCORE+ "` DOUBLE NOT NULL DEFAULT 0);";
        db.execSQL(CREATE_TOILET_COMMENT_TABLE);
    }
    
	/**
	 * Loads one toilet by id, with its scores and all of its comments. Returns null for a null id,
	 * for an unknown id, or when the row has an empty id. Distance is never set here.
	 */
	public Toilet getToiletByToiletId(String toiletId) {
    	Toilet toilet = null;
    	if (toiletId != null) {
    		SQLiteDatabase.loadLibs(mContext);
    		SQLiteDatabase db = this.getReadableDatabase(PASSWORD);
    		
    		// Comment columns: 0 - ToiletId, 1 - UserName, 2 - Content, 3 - SubmitDate, 4 - AvgScore
    		String[] commentColumns = new String[] {TOILET_ID, USERNAME, CONTENT, SUBMIT_DATE, AVG_SCORE};
			// The same selection arguments are bound in both the main query and the comment query,
			// since both filter on the same id.
			String selectionClause = TOILET_ID + " = ? ";
			String[] selectionArgs = {toiletId};
	    	
	    	// Same 30 columns as the list readers, filtered to one id. LIMIT 1 means the loop
	    	// below runs at most once.
	    	StringBuilder query = new StringBuilder("SELECT ").append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_TYPE).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(DISTRICT_CODE).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(AREA_NAME).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(TOILET_NAME).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(DETAIL_LOCATION).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(LATITUDE).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(LONGITUDE).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_MALE_TOILET).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_FEMALE_TOILET).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_DISABLED_TOILET).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_TOILET_PAPER).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_BABY_CHANGE).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_SHOWER).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(HAS_DRINKING_WATER).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(IS_KEY_REQUIRED).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(KEY_RETRIEVAL_METHOD).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(REMARKS).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(CREATE_BY).append(", ")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(LAST_UPDATE_DATE).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OVERALL).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_OUTLOOK).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_FACILITY).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_LIGHT).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_SIZE).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CLEAN).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_VENTILATION).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_SCORE_CONVENIENCE).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_MALE).append(", ")
																.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(AVG_WAITING_TIME_FEMALE)
															.append(" FROM ")
															.append(TOILET_BASIC_INFO_TABLE)
															.append(" LEFT JOIN ")
															.append(TOILET_EXTENDED_INFO_TABLE)
															.append(" ON ")
															.append(TOILET_EXTENDED_INFO_TABLE).append(".").append(_ID)
															.append(" = ")
															.append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID)
															.append(" WHERE (")
																.append(TOILET_BASIC_INFO_TABLE).append(".").append(_ID)
																.append(" = ?)").append(" LIMIT 1;");
	    	Log.d(TAG, query.toString());
	    	Cursor cursor = db.rawQuery(query.toString(), selectionArgs); 
	    	try {
	    		Log.d(TAG, "getToilets cursor.getCount(): " + String.valueOf(cursor.getCount()));
	    		
	    		if (cursor.getCount() > 0){
	    			// Column: 0 - _ID, 1 - Category, 2 - District Code, 3 - Area Name, 4 - Toilet Name, 5 - Detailed Location, 6 - Latitude,
    				// 7 - Longitude, 8 - IsMaleToilet, 9 - IsFemaleToilet, 10 - IsDisabledToilet, 11 - HasToiletPaper, 12 - HasBabyChanging,
    				// 13 - HasShowers, 14 - HasDrinkingWater, 15 - KeyRequired, 16 - KeyRetrievalMethod, 17 - Remarks, 18 - CreateBy, 19 - LastUpdateDate,
    				// 20 - AvgScoreOverall, 21 - AvgScoreOutlook, 22 - AvgScoreFacility, 23 - AvgScoreLight, 24 - AvgScoreSize, 25 - AvgScoreClean,
    				// 26 - AvgScoreVentilation, 27 - AvgScoreConvenience, 28 - AvgWaitingTimeMale, 29 - AvgWaitingTimeFemale
	    			cursor.moveToFirst();
	    			while (!cursor.isAfterLast()) {
	    				// A row with a null or empty id is skipped, which leaves the result null.
	    				if (cursor.isNull(0) || cursor.getString(0).isEmpty()){
	    					cursor.moveToNext();
	    					continue;
	    				}
	    				
	    				try {
	    					// toilet is assigned before any field is read, so if a setter throws,
	    					// the partly filled Toilet is still returned.
	    					toilet = new Toilet();
	    					toilet.setId(cursor.getString(0));
		    				
		    				if (!cursor.isNull(1)) {
		    					toilet.setCategory(cursor.getString(1));
		    				}
		    				
		    				if (!cursor.isNull(2)) {
		    					toilet.setDistrictCode(cursor.getString(2));
		    				}
		    				
		    				if (!cursor.isNull(3)) {
		    					toilet.setAreaName(cursor.getString(3));
		    				}
		    				
		    				if (!cursor.isNull(4)) {
		    					toilet.setToiletName(cursor.getString(4));
		    				}
		    				
		    				if (!cursor.isNull(5)) {
		    					toilet.setDetailLocation(cursor.getString(5));
		    				}
		    				
		    				if (!cursor.isNull(6)) {
		    					toilet.setLatitude(cursor.getDouble(6));
		    				}
		    				
		    				if (!cursor.isNull(7)) {
		    					toilet.setLongitude(cursor.getDouble(7));
		    				}
		    				
		    				if (!cursor.isNull(8)) {
		    					toilet.setMaleToilet(cursor.getInt(8));
		    				}
		    				
		    				if (!cursor.isNull(9)) {
		    					toilet.setFemaleToilet(cursor.getInt(9));
		    				}
		    				
		    				if (!cursor.isNull(10)) {
		    					toilet.setDisabledToilet(cursor.getInt(10));
		    				}
		    				
		    				if (!cursor.isNull(11)) {
		    					toilet.setToiletPaper(cursor.getInt(11));
		    				}
		    				
		    				if (!cursor.isNull(12)) {
		    					toilet.setBabyChange(cursor.getInt(12));
		    				}
		    				
		    				if (!cursor.isNull(13)) {
		    					toilet.setShower(cursor.getInt(13));
		    				}
		    				
		    				if (!cursor.isNull(14)) {
		    					toilet.setDrinkingWater(cursor.getInt(14));
		    				}
		    				
		    				if (!cursor.isNull(15)) {
		    					toilet.setKeyRequired(cursor.getInt(15));
		    				}
		    				
		    				if (!cursor.isNull(16)) {
		    					toilet.setKeyRetrievalMethod(cursor.getString(16));
		    				}
		    				
		    				if (!cursor.isNull(17)) {
		    					toilet.setRemarks(cursor.getString(17));
		    				}
		    				
		    				if (!cursor.isNull(18)) {
		    					toilet.setCreateBy(cursor.getString(18));
		    				}
		    				
		    				if (!cursor.isNull(19)) {
		    					toilet.setLastUpdatedDate(Utilities.getDBUtilDateByTimestamp(cursor.getString(19)));
		    				}
		    				
		    				if (!cursor.isNull(20)) {
		    					toilet.setScoreOverall(cursor.getDouble(20));
		    				}
		    				
		    				if (!cursor.isNull(21)) {
		    					toilet.setScoreOutlook(cursor.getDouble(21));
		    				}
		    				
		    				if (!cursor.isNull(22)) {
		    					toilet.setScoreFacility(cursor.getDouble(22));
		    				}
		    				
		    				if (!cursor.isNull(23)) {
		    					toilet.setScoreLight(cursor.getDouble(23));
		    				}
		    				
		    				if (!cursor.isNull(24)) {
		    					toilet.setScoreSize(cursor.getDouble(24));
		    				}
		    				
		    				if (!cursor.isNull(25)) {
		    					toilet.setScoreClean(cursor.getDouble(25));
		    				}
		    				
		    				if (!cursor.isNull(26)) {
		    					toilet.setScoreVentilation(cursor.getDouble(26));
		    				}
		    				
		    				if (!cursor.isNull(27)) {
		    					toilet.setScoreConvenience(cursor.getDouble(27));
		    				}
		    				
		    				if (!cursor.isNull(28)) {
		    					toilet.setWaitingTimeMale(cursor.getDouble(28));
		    				}
		    				
		    				if (!cursor.isNull(29)) {
		    					toilet.setWaitingTimeFemale(cursor.getDouble(29));
		    				}
	    					
		    				Cursor cursorComments = null;
		    				try {
		    					// This comment query doesn't select _ID, so its indexes are one
		    					// lower than in the list readers: 0 is toilet_id and 1 is the user
		    					// name. No empty-id check is needed, because rows are selected by
		    					// the id itself.
		    					cursorComments = db.query(TOILET_COMMENT_TABLE, commentColumns, selectionClause, selectionArgs, null, null, null, null);
		    					Log.d(TAG, "getComments cursor.getCount()" + String.valueOf(cursorComments.getCount()));
		    					
		    		    		if (cursorComments.getCount() > 0){
		    		    			cursorComments.moveToFirst();
		    		    			while (!cursorComments.isAfterLast()) {
		    		    				// Comment is an inner class, so it is created through the
		    		    				// toilet that owns it.
		    		    				Toilet.Comment comment = toilet.new Comment();
		    		    				if (!cursorComments.isNull(1)) {
		    		    					comment.setUserName(cursorComments.getString(1));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(2)) {
		    		    					comment.setContent(cursorComments.getString(2));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(3)) {
		    		    					comment.setSubmitDate(Utilities.getDBUtilDateByTimestamp(cursorComments.getString(3)));
		    		    				}
		    		    				
		    		    				if (!cursorComments.isNull(4)) {
		    		    					comment.setAverageScore(cursorComments.getDouble(4));
		    		    				}
		    		    				
		    		    				toilet.addComment(comment);
		    		    				cursorComments.moveToNext();
		    		    			}
		    		    		}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				} finally {
		    					// The null check covers the case where the query itself threw
		    					// before cursorComments was assigned.
		    					if (cursorComments != null)
		    						cursorComments.close();
		    				}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				cursor.moveToNext();
	    			}
	    		}
	    	} catch (SQLException e) {
	    		e.printStackTrace();
	    		Log.e(TAG, "SQLException", e);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		Log.e(TAG, "Exception", e);
	    	} finally {
	    		cursor.close();
	    		db.close();
	    	}
    	}
    	
    	// Null unless a row with a non-empty id was read. Because of the early assignment, a
    	// conversion failure can still return a partly filled Toilet.
    	return toilet;
    }
}
