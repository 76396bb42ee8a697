/*
 * Holds one toilet's location, facility flags, ratings, waiting times, distance and user comments
 * as a serializable value object. The category is stored as an enum, and getCategoryStr and
 * setCategory(String) convert it to and from the string constants in Values.Toilet.Type. Each
 * boolean facility flag also has an int form: the Digit getters return 1 or 0, and the int setters
 * turn a number back into the flag. The comment list is created on the first add. Any exception
 * thrown by the list is caught and its stack trace printed, so callers never see it.
 */
package com.raltavik.toiletrush.objects;

import com.raltavik.toiletrush.server.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Toilet implements Serializable {
	/**
	 * Fixed stream identifier for serialization; changing it makes Toilet objects serialized under
	 * the old value fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -7030941994569279535L;
	private String mId;
	private Category mCategory;
	/**
	 * The text fields start as empty strings, so their getters return "" until set, though the
	 * setters still accept null.
	 */
	private String mDistrictCode = new String();
	private String mDistrictName = new String();
	private String mAreaName = new String();
	private String mToiletName = new String();
	private String mDetailsLocation = new String();
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private boolean mIsMaleToilet = false;
	private boolean mIsFemaleToilet = false;
	private boolean mIsDisabledToilet = false;
	private boolean mHasToiletPaper = false;
	private boolean mHasBabyChange = false;
	private boolean mHasShower = false;
	private boolean mHasDrinkingWater = false;
	private boolean mIsKeyRequired = false;
	private String mKeyRetrievalMethod = new String();
	private String mRemarks = new String();
	private String mCreateBy = new String();
	/**
	 * No default, so this stays null until setLastUpdatedDate is called.
	 */
	private Date mLastUpdatedDate;
	private double mScoreOverall = 0.0;
	private double mScoreOutlook = 0.0;
	private double mScoreFacility = 0.0;
	private double mScoreLighting = 0.0;
	private double mScoreSize = 0.0;
	private double mScoreClean = 0.0;
	private double mScoreVentilation = 0.0;
	private double mScoreConvenience = 0.0;
	private double mWaitingTimeMale = 0.0;
	private double mWaitingTimeFemale = 0.0;
	private double mDistance = 0.0;
	/**
	 * Stays null until setComments or one of the add methods runs, so getComments can return null
	 * on a fresh Toilet.
	 */
	private ArrayList<Comment> mComments;
	/**
	 * Category
	 */
	public enum Category {
        MallHotel, Building, Restaurant, Public, Temporary
    }
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		this.mId = id;
	}
	
	public Category getCategory() {
		return mCategory;
	}

	/**
	 * Switching on a null enum throws NullPointerException, so a category must be set before this
	 * is called; each enum constant maps to exactly one Values string.
	 */
	public String getCategoryStr() {
		String category = null;
		switch(mCategory) {
			case MallHotel:
				category = Values.Toilet.Type.MALL_HOTEL;
				break;
			case Building:
				category = Values.Toilet.Type.BUILDING;
				break;
			case Restaurant:
				category = Values.Toilet.Type.RESTAURANT;
				break;
			case Public:
				category = Values.Toilet.Type.PUBLIC;
				break;
			case Temporary:
				category = Values.Toilet.Type.TEMPORARY;
				break;
		}
		return category;
	}
	
	public void setCategory(Category category) {
		this.mCategory = category;
	}
	
	/**
	 * The match is exact and case-sensitive because switch on a String uses equals. A null, empty
	 * or unrecognised string leaves mCategory as it was. For example, passing "" to a fresh Toilet
	 * keeps it null.
	 */
	public void setCategory(String category) {
		if(category != null && !category.isEmpty())
			switch(category) {
				case Values.Toilet.Type.MALL_HOTEL:
					mCategory = Category.MallHotel;
					break;
				case Values.Toilet.Type.BUILDING:
					mCategory = Category.Building;
					break;
				case Values.Toilet.Type.RESTAURANT:
					mCategory = Category.Restaurant;
					break;
				case Values.Toilet.Type.PUBLIC:
					mCategory = Category.Public;
					break;
				case Values.Toilet.Type.TEMPORARY:
					mCategory = Category.Temporary;
					break;
			}
	}
	
	public String getDistrictCode() {
		return mDistrictCode;
	}
	
	public void setDistrictCode(String districtCode) {
		this.mDistrictCode = districtCode;
	}
	
	public String getDistrictName() {
		return mDistrictName;
	}
	
	public void setDistrictName(String districtName) {
		this.mDistrictName = districtName;
	}
	
	public String getAreaName() {
		return mAreaName;
	}
	
	public void setAreaName(String areaName) {
		this.mAreaName = areaName;
	}
	
	public String getToiletName() {
		return mToiletName;
	}
	
	public void setToiletName(String toiletName) {
		this.mToiletName = toiletName;
	}
	
	public String getDetailsLocation() {
		return mDetailsLocation;
	}
	
	public void setDetailLocation(String detailsLocation) {
		this.mDetailsLocation = detailsLocation;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	
	public boolean isMaleToilet() {
		return mIsMaleToilet;
	}
	
	public int isMaleToiletDigit() {
		return mIsMaleToilet ? 1 : 0;
	}
	
	public void setMaleToilet(boolean isMaleToilet) {
		this.mIsMaleToilet = isMaleToilet;
	}
	
	/**
	 * Any nonzero value counts as true, so 1, 2 and -1 all set the flag, and only 0 clears it; the
	 * other int flag setters work the same way, except setKeyRequired.
	 */
	public void setMaleToilet(int isMaleToiletDigit) {
		if(isMaleToiletDigit != 0)
			this.mIsMaleToilet = true;
		else
			this.mIsMaleToilet = false;
	}
	
	public boolean isFemaleToilet() {
		return mIsFemaleToilet;
	}
	
	public int isFemaleToiletDigit() {
		return mIsFemaleToilet ? 1 : 0;
	}
	
	public void setFemaleToilet(boolean isFemaleToilet) {
		this.mIsFemaleToilet = isFemaleToilet;
	}

	public void setFemaleToilet(int isFemaleToiletDigit) {
		if(isFemaleToiletDigit != 0)
			this.mIsFemaleToilet = true;
		else
			this.mIsFemaleToilet = false;
	}
	
	public boolean isDisabledToilet() {
		return mIsDisabledToilet;
	}
	
	public int isDisabledToiletDigit() {
		return mIsDisabledToilet ? 1 : 0;
	}
	
	public void setDisabledToilet(boolean isDisabledToilet) {
		this.mIsDisabledToilet = isDisabledToilet;
	}

	public void setDisabledToilet(int isDisabledToiletDigit) {
		if(isDisabledToiletDigit != 0)
			this.mIsDisabledToilet = true;
		else
			this.mIsDisabledToilet = false;
	}
	
	public boolean hasToiletPaper() {
		return mHasToiletPaper;
	}
	
	public int hasToiletPaperDigit() {
		return mHasToiletPaper ? 1 : 0;
	}
	
	public void setToiletPaper(boolean hasToiletPaper) {
		this.mHasToiletPaper = hasToiletPaper;
	}
	
	public void setToiletPaper(int hasToiletPaperDigit) {
		if(hasToiletPaperDigit != 0)
			this.mHasToiletPaper = true;
		else
			this.mHasToiletPaper = false;
	}
	
	public boolean hasBabyChange() {
		return mHasBabyChange;
	}
	
	public int hasBabyChangeDigit() {
		return mHasBabyChange ? 1 : 0;
	}

	public void setBabyChange(boolean hasBabyChange) {
		this.mHasBabyChange = hasBabyChange;
	}
	
	public void setBabyChange(int hasBabyChangeDigit) {
		if(hasBabyChangeDigit != 0)
			this.mHasBabyChange = true;
		else
			this.mHasBabyChange = false;
	}
	
	public boolean hasShower() {
		return mHasShower;
	}
	
	public int hasShowerDigit() {
		return mHasShower ? 1 : 0;
	}
	
	public void setShower(boolean hasShower) {
		this.mHasShower = hasShower;
	}
	
	public void setShower(int hasShowerDigit) {
		if(hasShowerDigit != 0)
			this.mHasShower = true;
		else
			this.mHasShower = false;
	}
	
	public boolean hasDrinkingWater() {
		return mHasDrinkingWater;
	}
	
	public int hasDrinkingWaterDigit() {
		return mHasDrinkingWater ? 1 : 0;
	}

	public void setDrinkingWater(boolean hasDrinkingWater) {
		this.mHasDrinkingWater = hasDrinkingWater;
	}
	
	public void setDrinkingWater(int hasDrinkingWaterDigit) {
		if(hasDrinkingWaterDigit != 0)
			this.mHasDrinkingWater = true;
		else
			this.mHasDrinkingWater = false;
	}
	
	public boolean isKeyRequired() {
		return mIsKeyRequired;
	}
	
	public int isKeyRequiredDigit() {
		return mIsKeyRequired ? 1 : 0;
	}
	
	public void setKeyRequired(boolean isKeyRequired) {
		this.mIsKeyRequired = isKeyRequired;
	}
	
	/**
	 * Unlike the other int flag setters, only exactly 1 sets the flag here. A value of 2 or -1
	 * leaves it false, because the flag is cleared first and set only on equality with 1.
	 */
	public void setKeyRequired(int isKeyRequiredDigit) {
		this.mIsKeyRequired = false;
		if(isKeyRequiredDigit == 1)
			this.mIsKeyRequired = true;
	}
	
	public String getKeyRetrievalMethod() {
		return mKeyRetrievalMethod;
	}
	
	public void setKeyRetrievalMethod(String retrievalMethod) {
		this.mKeyRetrievalMethod = retrievalMethod;
	}
	
	public String getRemarks() {
		return mRemarks;
	}

	public void setRemarks(String remarks) {
		this.mRemarks = remarks;
	}
	
	public String getCreateBy() {
		return mCreateBy;
	}

	public void setCreateBy(String userName) {
		this.mCreateBy = userName;
	}

	public Date getLastUpdatedDate() {
		return mLastUpdatedDate;
	}

	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.mLastUpdatedDate = lastUpdatedDate;
	}

	public double getScoreOverall() {
		return mScoreOverall;
	}
	public void setScoreOverall(double scoreOverall) {
		this.mScoreOverall = scoreOverall;
	}
	public double getScoreOutlook() {
		return mScoreOutlook;
	}
	public void setScoreOutlook(double scoreOutlook) {
		this.mScoreOutlook = scoreOutlook;
	}
	public double getScoreFacility() {
		return mScoreFacility;
	}
	public void setScoreFacility(double scoreFacility) {
		this.mScoreFacility = scoreFacility;
	}
	public double getScoreLighting() {
		return mScoreLighting;
	}
	/**
	 * Writes the field that getScoreLighting reads.
	 */
	public void setScoreLight(double score) {
		this.mScoreLighting = score;
	}
	public double getScoreSize() {
		return mScoreSize;
	}
	public void setScoreSize(double scoreSize) {
		this.mScoreSize = scoreSize;
	}
	public double getScoreClean() {
		return mScoreClean;
	}
	public void setScoreClean(double scoreClean) {
		this.mScoreClean = scoreClean;
	}
	public double getScoreVentilation() {
		return mScoreVentilation;
	}
	public void setScoreVentilation(double scoreVentilation) {
		this.mScoreVentilation = scoreVentilation;
	}
	public double getScoreConvenience() {
		return mScoreConvenience;
	}
	public void setScoreConvenience(double scoreConvenience) {
		this.mScoreConvenience = scoreConvenience;
	}
	public double getWaitingTimeMale() {
		return mWaitingTimeMale;
	}
	public void setWaitingTimeMale(double waitingTimeMale) {
		this.mWaitingTimeMale = waitingTimeMale;
	}
	public double getWaitingTimeFemale() {
		return mWaitingTimeFemale;
	}
	public void setWaitingTimeFemale(double waitingTimeFemale) {
		this.mWaitingTimeFemale = waitingTimeFemale;
	}
	public ArrayList<Comment> getComments() {
		return mComments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.mComments = comments;
	}

	/**
	 * If the list is null, it is created first, and it is kept even if the insert then fails. An
	 * index below 0 or above the current size makes ArrayList.add throw IndexOutOfBoundsException,
	 * which is caught, so the comment is silently dropped. For example, index 1 on an empty list
	 * adds nothing.
	 */
	public void addComment(int index, Comment comment) {
		if(mComments == null)
			mComments = new ArrayList<Comment>();
		try {
			mComments.add(index, comment);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends at the end, so no index check applies; duplicates and null entries are accepted as
	 * ArrayList allows them.
	 */
	public void addComment(Comment comment) {
		if(mComments == null)
			mComments = new ArrayList<Comment>();
		try {
			mComments.add(comment);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same index rule as addComment(int, Comment) applies. A null argument makes addAll throw
	 * NullPointerException, which is caught, leaving the list unchanged.
	 */
	public void addComments(int index, ArrayList<Comment> comments) {
		if(mComments == null)
			mComments = new ArrayList<Comment>();
		try {
			mComments.addAll(index, comments);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The incoming elements are appended in their own iteration order after any existing comments.
	 */
	public void addComments(ArrayList<Comment> comments) {
		if(mComments == null)
			mComments = new ArrayList<Comment>();
		try {
			mComments.addAll(comments);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the list was never created; otherwise the list object is kept and only
	 * emptied.
	 */
	public void clearComments() {
		if (mComments != null)
			try {
				mComments.clear();
			} catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Returns 0 both when the list was never created and when it is empty.
	 */
	public int getCommentsCount() {
		int result = 0;
		if (mComments != null)
			try {
				result = mComments.size();
			} catch(Exception e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * The size check skips indexes that are too large without any output, but a negative index
	 * passes it. ArrayList.remove then throws, and the exception is caught and printed. For
	 * example, index -1 prints a stack trace and removes nothing.
	 */
	public void removeComment(int index) {
		if (mComments != null)
			if (mComments.size() > index)
				try {
					mComments.remove(index);
				} catch(Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Comment does not override equals, so contains and remove match the same instance only. If
	 * that instance was added twice, only the first occurrence is removed. Returns false when the
	 * list is null or the instance is absent.
	 */
	public boolean removeComment(Comment comment) {
		boolean result = false;
		if (mComments != null)
			if (mComments.contains(comment))
				try {
					result = mComments.remove(comment);
				} catch(Exception e) {
					e.printStackTrace();
				}
		return result;
	}

	/**
	 * Holds whatever the caller last stored; this class does not compute it from the coordinates.
	 */
	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	/**
	 * As a non-static inner class, each Comment is bound to an enclosing Toilet instance and is
	 * created with toilet.new Comment(). Serializing a Comment therefore also serializes that
	 * enclosing Toilet.
	 */
	public class Comment implements Serializable {
		private static final long serialVersionUID = -6951435155174978830L;
		private String mUserName;
        private String mContent;
        private Date mSubmitDate;
        /**
         * Starts at 0.0 and is never derived from the parent Toilet's scores; it holds only what
         * setAverageScore stores.
         */
        private double mAverageScore = 0.0;
        
        
        public String getUserName() {
			return mUserName;
		}

		public void setUserName(String userName) {
			this.mUserName = userName;
		}

		public String getContent() {
			return mContent;
		}

		public void setContent(String content) {
			this.mContent = content;
		}

		public Date getSubmitDate() {
			return mSubmitDate;
		}

		public void setSubmitDate(Date submitDate) {
			this.mSubmitDate = submitDate;
		}
		
		public double getAverageScore() {
			return mAverageScore;
		}

		public void setAverageScore(double averageScore) {
			this.mAverageScore = averageScore;
		}
    }
}
