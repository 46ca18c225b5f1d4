package com.bravalio.platform.android;

import android.app.Activity;

/**
 * The SDK's settings. The game sets them before it calls XinydExtra.initExtra().
 */
public class Constant {

    public static Activity activity = null;
    public static String packageName = "";
    public static String resPackageName = "";
    public static String clientID = "";
    public static String clientSecret = "";
    public static String gameID = "";
    public static String deviceID = "";
    public static int platformID;
}
