/*
 * A serializable tree node holding a code, a name and an optional list of child districts. The
 * add, remove and count methods create the list on first add or treat a null list as empty, and
 * list exceptions are caught and printed rather than thrown. getDistrictByCode and
 * addSubDistrictByCode walk the tree depth-first, checking the current node before its children in
 * list order. Both read mDistrictCode on every node they visit, so each node in the tree needs its
 * code set before it is searched.
 */
package com.raltavik.toiletrush.objects;

import java.io.Serializable;
import java.util.ArrayList;

//While it is a nested data structure or hierarchy,
//we may compose it using a node class.

public class District implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized trees readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1000235003767157556L;

    private String mDistrictCode;
    private String mDistrictName;
    /**
     * Stays null until the first add or set call.
     */
    private ArrayList<District> mSubDistricts;

    public String getDistrictCode() {
        return mDistrictCode;
    }
    public void setDistrictCode(String districtCode) {
        mDistrictCode = districtCode;
    }

    public String getDistrictName() {
        return mDistrictName;
    }
    public void setDistrictName(String districtName) {
        mDistrictName = districtName;
    }

    public ArrayList<District> getSubDistricts() {
        return mSubDistricts;
    }

    public void setSubDistricts(ArrayList<District> mSubDistricts) {
        this.mSubDistricts = mSubDistricts;
    }

    /**
     * The index must be in 0..size. For example, with two children and index 3, add throws
     * IndexOutOfBoundsException, which is caught and printed, so the list is left unchanged.
     */
    public void addSubDistrict(int index, District d) {
        if (mSubDistricts == null) {
            mSubDistricts = new ArrayList<District>();
        }
        try {
            mSubDistricts.add(index, d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addSubDistrict(District d) {
        if (mSubDistricts == null) {
            mSubDistricts = new ArrayList<District>();
        }
        try {
            mSubDistricts.add(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If districts is null, addAll throws and the exception is caught, but the empty list has
     * already been created.
     */
    public void addSubDistricts(ArrayList<District> districts) {
        if (mSubDistricts == null) {
            mSubDistricts = new ArrayList<District>();
        }
        try {
            mSubDistricts.addAll(districts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addSubDistricts(int index, ArrayList<District> districts) {
        if (mSubDistricts == null) {
            mSubDistricts = new ArrayList<District>();
        }
        try {
            mSubDistricts.addAll(index, districts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSubDistricts() {
        if (mSubDistricts != null) {
            try {
                mSubDistricts.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matching uses equals, which District does not override, so only that same instance is
     * removed. Returns false when there is no list or the instance is absent.
     */
    public boolean removeSubDistrict(District d) {
        if (mSubDistricts != null) {
            if (mSubDistricts.contains(d)) {
                try {
                    return mSubDistricts.remove(d);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public void removeSubDistrict(int index) {
        if (mSubDistricts != null) {
            // Only the upper bound is checked. A negative index throws inside the try and is
            // caught.
            if (mSubDistricts.size() > index) {
                try {
                    mSubDistricts.remove(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 rather than failing when no child list exists yet.
     */
    public int getSubDistrictsCount() {
        if (mSubDistricts != null) {
            try {
                return mSubDistricts.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Uses a pre-order search, so the first match in list order wins when codes repeat. For
     * example, with root A holding children B (with child C) and D, searching "D" visits A, B, C
     * and then D. A null or empty code returns null without visiting any node.
     */
    public District getDistrictByCode(String districtcode) {
        District result = null;
        if (districtcode != null && !districtcode.isEmpty()) {
            if (this.mDistrictCode.contentEquals(districtcode)) {
                result = this;
            } else {
                if (mSubDistricts != null) {
                    if (!mSubDistricts.isEmpty()) {
                        for (int i = 0; i < mSubDistricts.size(); i++) {
                            result = mSubDistricts.get(i).getDistrictByCode(districtcode);
                            // A null result means this branch lacks the code. A non-null result
                            // ends the loop so later siblings are skipped.
                            if (result == null) {
                                // check next node
                            } else {
                                // found in this branch
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Attaches sub under the first node whose code matches, reusing the same pre-order search.
     * Returns false when the code is null or empty, when sub is null, or when no node matches.
     */
    public boolean addSubDistrictByCode(String districtcode, District sub) {
        boolean result = false;
        if (districtcode != null && !districtcode.isEmpty()) {
            if (sub != null) {
                // Check if current district's code equals the parent unit's one.
                if (this.mDistrictCode.contentEquals(districtcode)) {
                    // Means it's the right place to add subDistricts
                    addSubDistrict(sub);
                    result = true;
                } else {
                    // Or else keep searching the sub districts for the parent
                    if (mSubDistricts != null) {
                        if (!mSubDistricts.isEmpty()) {
                            for (int i = 0; i < mSubDistricts.size(); i++) {
                                // Breaking on true keeps sub from being attached twice when
                                // several nodes share the code.
                                result = mSubDistricts.get(i).addSubDistrictByCode(districtcode, sub);
                                if (result == false) {
                                    // Continue checking next node's branch.
                                } else {
                                    // it reached correct node
                                    // but still in the recursive call from
                                    // its parent method
                                    // just return true, result.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }//end of method

}//end of class
