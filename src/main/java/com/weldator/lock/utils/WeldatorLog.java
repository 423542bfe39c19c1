/*
 * Sends info and error messages to Android's Log under the single tag "mytest", but only while the
 * static DEBUG flag is true.
 */
package com.weldator.lock.utils;

import android.util.Log;

/**
 * @Description: 自定义的log
 */

public class WeldatorLog {
    private static final String TAG = "mytest";
    private static boolean DEBUG = true;

    public static void i(String str){
        if (DEBUG){
            Log.i(TAG,str);
        }
    }

    public static void e(String str){
        if (DEBUG){
            Log.e(TAG,str);
        }
    }

}
