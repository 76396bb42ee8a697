/*
 * Holds the service's base address and its relative endpoint paths, and joins them into parsed Uri
 * objects for requests.
 */
package com.raltavik.toiletrush.server;

import android.net.Uri;

import java.io.Serializable;

public class Api implements Serializable {
	private static final long serialVersionUID = 1996841384776159374L;
	
	private static final String BASE = "http://api.restroom-service.example/";
	public static final String DISTRICT_DEFINITION = "Shared/DistrictDefinition";

	public static final String BASIC_INFO = "Toilet/Basic";
	public static final String EXTENDED_INFO = "Toilet/Extended";
	public static final String FEEDBACK_SUBMIT = "Toilet/Feedback/Submit";
	public static final String COMMENT_SUBMIT = "Toilet/Comment/Submit";
	public static final String NEW_TOILET_SUBMIT = "Toilet/Submit";
	
	/**
	 * Concatenates the strings directly, so a suffix starting with a slash would produce a doubled
	 * slash after BASE; a null suffix returns null instead of a Uri.
	 */
	public static final Uri GetApi(String suffix) {
		if (suffix != null) {
			return Uri.parse(BASE + suffix);
		} else {
			return null;
		}
	}
}
