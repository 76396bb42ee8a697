/*
 * Bundles the filters for a toilet search, type and facility choices, a district and a keyword,
 * into one serializable value passed to the search query. isEmpty reports whether none of the four
 * filters narrows the search; the district and keyword can be changed after construction, the two
 * lists cannot be replaced.
 */
package com.raltavik.toiletrush.storage;

import com.raltavik.toiletrush.objects.District;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchCriteria implements Serializable {
	
	private static final long serialVersionUID = -4378346015571424404L;
	
	public static enum TypeCriteria {
		Male,
		Female,
		Disabled
	}
	
	public static enum FacilityCriteria {
		Paper,
		Baby, 
		Shower,
		Water
	}
	
	private ArrayList<TypeCriteria> mTypeCriteria;
	private ArrayList<FacilityCriteria> mFacilityCriteria;
	private District mDistrict;
	private String mKeyword;
	
	public SearchCriteria(
			ArrayList<TypeCriteria> typeCriteria,
			ArrayList<FacilityCriteria> facilityCriteria,
			District district,
			String keyword) {
		mTypeCriteria = typeCriteria;
		mFacilityCriteria = facilityCriteria;
		mDistrict = district;
		mKeyword = keyword;
	}
	
	public ArrayList<TypeCriteria> getTypeCriteria() {
		return mTypeCriteria;
	}
	
	public ArrayList<FacilityCriteria> getFacilityCriteria() {
		return mFacilityCriteria;
	}
	
	public District getDistrict() {
		return mDistrict;
	}
	
	public void setDistrict(District mDistrict) {
		this.mDistrict = mDistrict;
	}
	
	public String getKeyword() {
		return mKeyword;
	}
	
	public void setKeyword(String mKeyword) {
		this.mKeyword = mKeyword;
	}
	
	/**
	 * A filter counts as unset when it is null or empty; a district also counts as unset when its
	 * code is null or empty, so a District object without a code plus no other filters still makes
	 * this return true.
	 */
	public boolean isEmpty() {
		if ((mTypeCriteria == null || mTypeCriteria.isEmpty()) && 
				(mFacilityCriteria == null || mFacilityCriteria.isEmpty()) && 
				(mDistrict == null || mDistrict.getDistrictCode() == null || mDistrict.getDistrictCode().isEmpty()) && 
				(mKeyword == null || mKeyword.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
}
