/*
 * Holds the string keys for request parameters, grouped in nested classes: a top-level language
 * key, keys for information requests, keys for a rating or comment submission, and keys describing
 * a new toilet. The keys are PascalCase text, while the response field names in Results are
 * snake_case, so the two sets cannot be swapped for each other. USERNAME has the same text in
 * Submit and NewToilet, so either constant produces the same key.
 */
package com.raltavik.toiletrush.server;

import java.io.Serializable;

public class Parameters implements Serializable {

	private static final long serialVersionUID = -3277873243217503796L;

	public static final String LANGUAGE = "Language";

	public static class Info {
		public static final String LAST_UPDATED = "LastUpdated";
		public static final String TOKEN = "Token";
		public static final String IV = "IV";
	}

	/**
	 * Carries seven separate score keys, one per rating category, alongside wait time, gender,
	 * contact fields and the free comment text.
	 */
	public static class Submit {
		public static final String ID = "ID";
		public static final String WAIT_TIME = "WaitTime";
		public static final String GENDER = "Gender";
		public static final String SCORE_CLEAN = "ScoreClean";
		public static final String SCORE_SIZE = "ScoreSize";
		public static final String SCORE_OUTLOOK = "ScoreOutlook";
		public static final String SCORE_LIGHT = "ScoreLight";
		public static final String SCORE_FACILITY = "ScoreFacility";
		public static final String SCORE_CONVENIENCE = "ScoreConvenience";
		public static final String SCORE_VENTILATION = "ScoreVentilation";
		public static final String USERNAME = "UserName";
		public static final String EMAIL = "Email";
		public static final String PHONE = "Phone";
		public static final String COMMENT = "Comment";
	}
	
	/**
	 * Location is sent as one LatLong key here, while Results.ToiletBasicInfo reads latitude and
	 * longitude as two separate fields.
	 */
	public static class NewToilet {
		public static final String USERNAME = "UserName";
		public static final String TOILET_NAME = "ToiletName";
		public static final String TOILET_TYPE = "ToiletType";
		public static final String ADDRESS = "Address";
		public static final String AREA_NAME = "AreaName";
		public static final String DISTRICT_CODE = "DistrictCode";
		public static final String LAT_LONG = "LatLong";
		public static final String FACILITIES = "Facilities";
		public static final String DETAIL_LOCATION = "DetailLocation";
		public static final String KEY_RETRIEVAL_METHOD = "KeyRetrievalMethod";
		public static final String REMARKS = "Remarks";
	}
}
