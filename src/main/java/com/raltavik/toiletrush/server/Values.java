/*
 * Holds the fixed string values exchanged with the service: toilet type codes, facility codes,
 * language codes and one-letter gender codes. Two top-level constants sit beside them: the literal
 * text null and a fixed IV string. Types and facilities use upper-case words, languages two-letter
 * codes.
 */
package com.raltavik.toiletrush.server;

import java.io.Serializable;

public class Values implements Serializable {
	private static final long serialVersionUID = -2578465312697009601L;
	
	/**
	 * This is the four-letter text null, not a Java null reference; comparing a string with it
	 * matches only that text.
	 */
	public static final String Null = "null";
	public static final String IV = "1234567812345678";
	
	public static class Toilet {
		public static class Type {
			public static final String PUBLIC = "PUBLIC";
			public static final String MALL_HOTEL = "MALL_HOTEL";
			public static final String RESTAURANT = "RESTAURANT";
			public static final String BUILDING = "BUILDING";
			public static final String TEMPORARY = "TEMPORARY";
		}
		
		public static class Facilities {
			public static final String FEMALE_TOILET = "FEMALE_TOILET";
			public static final String MALE_TOILET = "MALE_TOILET";
			public static final String DISABLED_TOILET = "DISABLED_TOILET";
			public static final String TOILET_PAPER = "TOILET_PAPER";
			public static final String DRINKING_WATER = "DRINKING_WATER";
			public static final String SHOWER = "SHOWER";
			public static final String BABY_CHANGE = "BABY_CHANGE";
		}
	}

	public static class Language {
		public static final String TRADITIONAL_CHINESE = "TC";
		public static final String SIMPLIFIED_CHINESE = "SC";
		public static final String ENGLISH = "EN";
	}

	public static class Gender {
		public static final String MALE = "M";
		public static final String FEMALE = "F";
		public static final String DISABLED = "D";
	}

}
