/*
 * Shared static helpers for hiding the soft keyboard, converting between Date and four fixed
 * timestamp layouts, and building a District tree from JSON. Each formatter or parser creates a
 * fresh SimpleDateFormat per call, so no formatter state is shared between threads. Every
 * conversion catches its own exceptions and prints them, then returns an empty string or null
 * instead of throwing.
 */
package com.raltavik.toiletrush.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.server.Results;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {

    private static final String TAG = "Utilities";

    /**
     * HH is the 0-23 hour field, so midnight formats as 00 and timestamps sort in time order. All
     * formats use a fixed GMT+08:00 zone so results do not depend on the device zone, and the
     * machine formats use Locale.US so their digits stay ASCII whatever the device locale.
     */
    private static final String DBUTIL_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_TIMESTAMP_FORMAT = "dd/MM/yyyy HH:mm";
    private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    private static final String SERVER_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String TIMEZONE = "GMT+08:00";

    /**
     * Any failure, such as a null view or context, is printed and swallowed, so callers never see
     * an exception from here.
     */
    public static final void hideSoftKeyboard(Context context, View view) {
        try {
            ((InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for a null date or a formatting failure; otherwise it returns 14
     * digits that compare correctly as plain strings, like DefaultValue.LAST_UPDATED.
     */
    public static final String getTimestamp(final Date date) {
        String timestamp = new String();
        if (date != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));

                timestamp = simpleDateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return timestamp;
    }

    /**
     * Uses the same layout that getDBUtilDateByTimestamp parses, so the two round-trip a date to
     * whole seconds.
     */
    public static final String getDBUtilTimestamp(final Date date) {
        String timestamp = new String();
        if (date != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DBUTIL_TIMESTAMP_FORMAT, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));

                timestamp = simpleDateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return timestamp;
    }

    /**
     * Unlike the machine formats, this one uses the device locale because the text is shown to
     * users.
     */
    public static final String getDisplayTimestamp(final Date date) {
        String timestamp = new String();
        if (date != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DISPLAY_TIMESTAMP_FORMAT, Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));

                timestamp = simpleDateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return timestamp;
    }

    /**
     * Returns null for a null input or for any text that does not parse with the yyyy-MM-dd
     * HH:mm:ss layout.
     */
    public static final Date getDBUtilDateByTimestamp(final String timestamp) {
        Date date = null;
        if (timestamp != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DBUTIL_TIMESTAMP_FORMAT, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));

                date = simpleDateFormat.parse(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public static final Date getServerDateByTimestamp(final String timestamp) {
        Date date = null;
        if (timestamp != null) {
            // pad a short timestamp up to the milliseconds part
            StringBuilder tempTimestamp = null;
            // SERVER_TIMESTAMP_FORMAT needs 23 characters. A 19-character value without a fraction
            // gets a dot at index 19 plus three zeros, and a 21-character value ending in .5 gets
            // two zeros and parses as 500 ms.
            if (timestamp.length() < 23) {
                tempTimestamp = new StringBuilder(timestamp);
                for (int i = timestamp.length(); i < 23; i++) {
                    if (i == 19) {
                        tempTimestamp.append(".");
                    } else {
                        tempTimestamp.append("0");
                    }
                }
            }

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SERVER_TIMESTAMP_FORMAT, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));

                // Input of 23 or more characters is parsed unchanged; SimpleDateFormat.parse reads
                // from the start and ignores any trailing text.
                if (tempTimestamp != null) {
                    date = simpleDateFormat.parse(tempTimestamp.toString());
                } else {
                    date = simpleDateFormat.parse(timestamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Returns null unless the object has both a code and a name; the sub-district array is
     * optional.
     */
    public static final District extractDistrict(final JsonObject object) {
        District district = null;
        if (object != null && object.has(Results.District.DISTRICT_CODE) && object.has(Results.District.DISTRICT_NAME)) {
            district = new District();

            // getAsString also converts JSON numbers, so a numeric code is read as its text.
            String districtCode = object.get(Results.District.DISTRICT_CODE).getAsString();
            String districtName = object.get(Results.District.DISTRICT_NAME).getAsString();

            district.setDistrictCode(districtCode);
            district.setDistrictName(districtName);

            JsonArray array = object.getAsJsonArray(Results.District.SUB_DISTRICTS);
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JsonObject subObject = array.get(i).getAsJsonObject();

                    if (subObject != null) {
                        // cascading call
                        District subDistrict = extractDistrict(subObject);
                        if (subDistrict != null) {
                            district.addSubDistrict(subDistrict);
                        }
                    }
                }
            }
        }

        return district;
    }
}
