/*
 * Declares only a private logging tag and has no other members.
 */
package com.raltavik.toiletrush.utilities;

public class FutureCallbacks {

    private static final String TAG = "FutureCallbacks";
}
