/*
 * Each static getter reads the matching field of Constant at call time, so the values the game
 * stores in Constant before initExtra runs are the ones handed over, and later changes are seen by
 * later calls.
 */
package com.bravalio.platform.android.extra;

import android.app.Activity;

import com.bravalio.platform.android.Constant;

/**
 * Hands the SDK's settings to XinydExtra.initExtra(), which loads this class by name.
 */
public class ExtraParamsProvider {

    public static String getPackageName() {
        return Constant.packageName;
    }

    public static String getResPackageName() {
        return Constant.resPackageName;
    }

    public static String getClientID() {
        return Constant.clientID;
    }

    public static String getClientSecret() {
        return Constant.clientSecret;
    }

    public static String getGameID() {
        return Constant.gameID;
    }

    public static String getDeviceID() {
        return Constant.deviceID;
    }

    public static int getPlatformID() {
        return Constant.platformID;
    }

    /**
     * Returns null when the game never set Constant.activity, since that field starts as null.
     */
    public static Activity getActivity() {
        return Constant.activity;
    }
}
