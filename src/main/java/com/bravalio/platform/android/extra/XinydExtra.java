/*
 * Holds the SDK's shared configuration and does its server calls and push notification display.
 * initExtra must run first: it fills the static fields by reflection, resolves the platform URL,
 * starts RegistrationIntentService and sends an activation broadcast. makeRequest signs a
 * parameter map with MD5 and posts it as JSON, and both the registration service and the receipt
 * report in pushNotification go through it. pushNotification, called by the push listener with
 * each message bundle, turns its JSON payload into a notification and then reports receipt or
 * stores a feedback record.
 */
package com.bravalio.platform.android.extra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XinydExtra {

    /**
     * Package used for the launch component and the activation broadcast category; empty means the
     * running app's own package.
     */
    public static String packageName = "";
    /**
     * Package searched for icon and sound resources in pushNotification; empty means the context's
     * package.
     */
    public static String resPackageName = "";
    /**
     * These four values are copied into every makeRequest call whose map lacks them; they stay
     * empty until initExtra runs.
     */
    public static String clientID = "";
    public static String clientSecret = "";
    public static String gameID = "";
    public static String deviceID = "";
    /**
     * Base URL for makeRequest, looked up in platformURLs by the provider's platform ID; it
     * becomes null when that ID has no entry.
     */
    public static String platformURL = "";
    public static String senderID = "";
    /**
     * Used to start the registration service and send the broadcast, and its class is a launch
     * target fallback in pushNotification.
     */
    public static Activity activity = null;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private XinydExtra(){

    }

    /**
     * Calls each static getter on ExtraParamsProvider with invoke(null) in order, so a failure
     * part way leaves earlier fields set and later ones at their previous values. A getter
     * returning null makes toString throw a NullPointerException, which none of the catches below
     * handle.
     */
    public static void initExtra(){
        try {
            Class cls = Class.forName("com.bravalio.platform.android.extra.ExtraParamsProvider");
            Method method = cls.getMethod("getPackageName");
            packageName = method.invoke(null).toString();
            method = cls.getMethod("getResPackageName");
            resPackageName = method.invoke(null).toString();
            method = cls.getMethod("getClientID");
            clientID = method.invoke(null).toString();
            method = cls.getMethod("getClientSecret");
            clientSecret = method.invoke(null).toString();
            method = cls.getMethod("getGameID");
            gameID = method.invoke(null).toString();
            method = cls.getMethod("getDeviceID");
            deviceID = method.invoke(null).toString();
            method = cls.getMethod("getPlatformID");
            // A non-numeric platform ID throws NumberFormatException, which is caught below as
            // IllegalArgumentException.
            int platformID = Integer.valueOf(method.invoke(null).toString());
            // SparseArray.get returns null for an ID with no entry, for example 4.
            platformURL = platformURLs.get(platformID);
            senderID = "YOUR_GCM_SENDER_ID";
            method = cls.getMethod("getActivity");
            activity = (Activity)method.invoke(null);
            Log.e("xydSDKextra","packageName:"+packageName+",resPackageName:"+resPackageName);
            Log.e("xydSDKextra","gameID:"+gameID+",deviceID:"+deviceID+",platformID:"+platformID+",platformURL:"+platformURL+",senderID:"+senderID);
            //启动广播
            if(activity!=null){
                // The service reads senderID and platformURL, so it must be started only after
                // both are set above.
                Intent intent = new Intent(activity, RegistrationIntentService.class);
                activity.startService(intent);
                // Activation broadcast carrying the configured package, or the activity's own
                // package, as its category, so only receivers whose filter lists that category
                // match.
                Intent default_intent = new Intent();
                default_intent.setAction("com.bravalio.platform.android.broadcast.active");
                if(!TextUtils.isEmpty(packageName)){
                    default_intent.addCategory(packageName);
                }else{
                    default_intent.addCategory(activity.getPackageName());
                }
                try {
                    // A failure to send the broadcast is ignored so it cannot abort
                    // initialisation.
                    activity.sendBroadcast(default_intent);
                } catch (Exception e) {
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e("xydSDKextra","init extra error class not found!");
        } catch (NoSuchMethodException e) {
            Log.e("xydSDKextra","init extra error no such method!");
        } catch (IllegalAccessException e) {
            Log.e("xydSDKextra","init extra error illegal access!");
        } catch (IllegalArgumentException e) {
            Log.e("xydSDKextra","init extra error illegal argument!");
        } catch (InvocationTargetException e) {
            Log.e("xydSDKextra","init extra error invocation target exception!");
        }
    }

    /**
     * IDs that key platformURLs; the provider's platform ID must equal one of them for platformURL
     * to be set.
     */
    public class Platform{
        public static final int GAME168 = 1;
        public static final int VNWEBGAME = 2;
        public static final int THWEBGAME = 3;
        public static final int CAROLGAMES = 29;
        public static final int IDGAMELAND = 38;
        public static final int QIQIWU = 56;
        public static final int KRWEBGAME = 58;
        public static final int MANGALOANDAU = 53;
        public static final int POCKETSUMMONERS = 55;
        public static final int COCO2GAMES = 60;
        public static final int YOTTAGAMES = 61;
        public static final int test = 1045043;
    }

    /**
     * Each base URL ends in a slash because makeRequest appends its API path directly.
     */
    public static final SparseArray<String> platformURLs = new SparseArray<>();
    static {
        platformURLs.put(Platform.CAROLGAMES, "http://platform29.example/");
        platformURLs.put(Platform.VNWEBGAME, "http://platform2.example/");
        platformURLs.put(Platform.THWEBGAME, "http://platform3.example/");
        platformURLs.put(Platform.GAME168, "http://platform1.example/");
        platformURLs.put(Platform.IDGAMELAND, "http://platform38.example/");
        platformURLs.put(Platform.MANGALOANDAU, "http://platform53.example/");
        platformURLs.put(Platform.POCKETSUMMONERS, "http://platform55.example/");
        platformURLs.put(Platform.QIQIWU, "http://platform56.example/");
        platformURLs.put(Platform.KRWEBGAME, "http://platform58.example/");
        platformURLs.put(Platform.COCO2GAMES, "http://platform60.example/");
        platformURLs.put(Platform.YOTTAGAMES, "http://platform61.example/");
        platformURLs.put(Platform.test, "http://192.168.1.154/");
    }

    /**
     * Signs and posts a request. Missing client_secret, client_id, device_id and game_id are
     * written into the caller's own map, and client_secret is removed again later, so the map
     * comes back changed. Returns the response body, or an empty string when the URL is malformed;
     * other I/O errors propagate.
     */
    public static String makeRequest(String url,Map<String,String> params,int mid) throws IOException {
        if(!params.containsKey("client_secret")){
            params.put("client_secret",clientSecret);
        }
        if(!params.containsKey("client_id")){
            params.put("client_id",clientID);
        }
        if(!params.containsKey("device_id")){
            params.put("device_id",deviceID);
        }
        if(!params.containsKey("game_id")){
            params.put("game_id",gameID);
        }
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        Set<String> set = params.keySet();

        // Sorting fixes the order of the signed string regardless of HashMap iteration order.
        Object [] key_array = set.toArray();
        Arrays.sort(key_array);
        for (Object key : key_array) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }

        String http_result = "";
        // Installs a new process-wide default cookie handler on every call.
        java.net.CookieManager cookieManager = new java.net.CookieManager();
        CookieHandler.setDefault(cookieManager);
        // The sign is the MD5 of the decoded query string of the sorted pairs, secret included;
        // for example pairs client_id=c and client_secret=s (others omitted) give md5 of
        // client_id=c&client_secret=s.
        String http_sign =md5(URLDecoder.decode(URLEncodedUtils.format(parameters, "utf-8")));

        // set is the map's live key view, so removing the secret here also drops it from the loop
        // below; the secret is signed but not sent.
        params.remove("client_secret");
        JSONObject newRequestParams = new JSONObject();
        JSONObject jsonRequestParams = new JSONObject();
        try {
            for (String key : set) {
                newRequestParams.put(key, params.get(key));
            }
            // 添加sign
            newRequestParams.put("sign", http_sign);
            // 添加mid
            jsonRequestParams.put("mid", mid);
            // The body becomes {"mid": mid, "payload": {the params without the secret, "sign":
            // sign}}.
            jsonRequestParams.put("payload",newRequestParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = String.valueOf(jsonRequestParams);

        try {
            // With a null platformURL this builds nullserver/mobile_api_new/, which has no
            // protocol, so MalformedURLException is thrown and an empty string returned.
            URL call = new URL(url+"server/mobile_api_new/");
            HttpURLConnection connection = (HttpURLConnection) call
                    .openConnection();
            connection.setConnectTimeout(10000);
            // Waits up to 10 seconds to connect and up to 100 seconds for each read.
            connection.setReadTimeout(100000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cookie", "");
            connection.connect();
            BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
            writer.write(json.getBytes("UTF-8"));
            writer.flush();
            writer.close();
            // HttpURLConnection throws IOException here for error statuses, and that propagates to
            // the caller.
            InputStream stream = connection.getInputStream();
            http_result = read(stream);
        } catch (MalformedURLException e) {
        }
        return http_result;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null if hashing throws.
     */
    private static String md5(String string) {
        String result = null;
        StringBuffer sb = new StringBuffer(32);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(string.getBytes("utf-8"));
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits so substring(1,3) keeps a zero-padded
                // pair; byte 0x0A becomes 10a, then 10A, then 0A.
                sb.append(Integer.toHexString((array[i] & 0xFF)|0x100).toUpperCase().substring(1,3));
            }
            result = sb.toString().toLowerCase();
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Joins lines with their separators dropped, so a multi-line body arrives as one line; a null
     * stream gives an empty string. Decodes with the platform default charset.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Global switch; when false, pushNotification returns before reading the bundle.
     */
    public static boolean shouldPushNotification = true;

    /**
     * Counts notifications shown in this process and supplies each one's PendingIntent request
     * code.
     */
    private static int notificationCount = 0;
    /**
     * Shows one notification from a push bundle and then reports its receipt. Errors inside the
     * outer try are caught and logged, but data must be non-null because getString is called
     * before it.
     */
    public static void pushNotification(Context ctx, Bundle data){
        String text = "";
        String title = "";
        String subTitle = "";
        String soundName = "";
        int notification_id = 2234;
        String noticeId = "";
        String frontend_params = "";
        String icon_img = "";
        boolean overWrite = false;
        if(!shouldPushNotification){
            return;
        }
        // The html entry is tried first; default is tried only when html does not parse as JSON,
        // and only an html payload gets its title and text rendered as HTML.
        String msg_none_html = data.getString("default");
        String msg_html = data.getString("html");
        try{
            boolean isHtml = false;
            JSONObject onlyPayload = null;
            try {
                onlyPayload = new JSONObject(msg_html);
            } catch (Exception e) {
            }
            if(onlyPayload==null){
                try {
                    onlyPayload = new JSONObject(msg_none_html);
                } catch (Exception e) {
                }
            }else{
                isHtml = true;
            }
            // Neither entry is a JSON object, so nothing is shown or reported.
            if(onlyPayload==null){
                return;
            }
            text = onlyPayload.optString("text","");
            title = onlyPayload.optString("title","");
            subTitle = onlyPayload.optString("subtitle","");
            notification_id = onlyPayload.optInt("notify_id",2234);
            overWrite = onlyPayload.optBoolean("overwrite",false);
            noticeId = onlyPayload.optString("notice_id","");
            frontend_params = onlyPayload.optString("frontend_params","");
            soundName = onlyPayload.optString("soundName","");
            icon_img = onlyPayload.optString("icon_img","");
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

            // Launch target: the cocos2d-x Lua activity if that class loads, else the class of the
            // activity from initExtra, else the package name plus .MainActivity.
            String activityName = "";
            try {
                Class.forName("org.cocos2dx.lua.AppActivity");
                activityName = "org.cocos2dx.lua.AppActivity";
            } catch (Exception e) {
                if(activity!=null){
                    activityName = activity.getClass().getName();
                }
            }
            if(TextUtils.isEmpty(activityName)){
                activityName = ctx.getPackageName()+".MainActivity";
            }

            Log.e("xydSDKExtra", "push activity:" + activityName);
            if(TextUtils.isEmpty(packageName)) {
                notificationIntent.setComponent(new ComponentName(ctx.getPackageName(),activityName));
            }else{
                notificationIntent.setComponent(new ComponentName(packageName, activityName));
            }
            // NEW_TASK is needed to start an activity from a non-activity context such as the push
            // service.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("notice_id",noticeId);
            notificationIntent.putExtra("frontend_params",frontend_params);
            // The extra holds the count before the increment and the request code the count after,
            // so the first push gets extra 0 and request code 1; distinct request codes keep
            // FLAG_UPDATE_CURRENT from rewriting the extras of earlier notifications' intents.
            notificationIntent.putExtra("xinyd_notification_count",notificationCount);
            notificationCount++;
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationCount,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
            String resPName = "";
            // Resources are looked up in resPackageName when set, else in the context's package.
            if(TextUtils.isEmpty(resPackageName)){
                resPName = ctx.getPackageName();
            }else{
                resPName = resPackageName;
            }
            try {
                // getIdentifier returns 0 for a missing resource, so lookups fall through:
                // ic_stat_name in drawable, then mipmap, then platform in drawable, then mipmap.
                int smallIcon = ctx.getResources().getIdentifier("ic_stat_name", "drawable",
                        resPName);
                if (smallIcon == 0) {
                    smallIcon = ctx.getResources().getIdentifier("ic_stat_name", "mipmap",
                            resPName);
                }
                if (smallIcon == 0) {
                    smallIcon = ctx.getResources().getIdentifier("platform", "drawable",
                            resPName);
                }
                if (smallIcon == 0) {
                    smallIcon = ctx.getResources().getIdentifier("platform", "mipmap",
                            resPName);
                }
                mBuilder.setSmallIcon(smallIcon);//设置通知小图标
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                Bitmap largeIcon = null;
                if(!TextUtils.isEmpty(icon_img)){
                    // Large icon order: the payload's icon_img in drawable then mipmap, then
                    // ic_launcher in drawable then mipmap; each step runs only while the bitmap is
                    // still null.
                    largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier(icon_img,"drawable",resPName));
                    if(largeIcon==null){
                        largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier(icon_img,"mipmap",resPName));
                    }
                }
                if(largeIcon==null){
                    largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("ic_launcher","drawable",resPName));
                }
                if(largeIcon==null){
                    largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("ic_launcher","mipmap",resPName));
                }
                mBuilder.setLargeIcon(largeIcon);
            }catch (Exception e){
                e.printStackTrace();
            }
            // In HTML mode title and text are parsed as markup; the ticker is parsed in both
            // modes, and the expanded view shows the subtitle above the text.
            if(isHtml){
                mBuilder.setContentText(Html.fromHtml(text))
                        .setContentTitle(Html.fromHtml(title))
                        .setTicker(Html.fromHtml(text));
                if(!TextUtils.isEmpty(subTitle)){
                    CharSequence mText = Html.fromHtml(subTitle + "<br>" + text);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(mText));
                }
            }else{
                mBuilder.setContentText(text)
                        .setContentTitle(title)
                        .setTicker(Html.fromHtml(text));
                // Plain mode shows title and text as given but bolds the subtitle inside the
                // expanded HTML view.
                if(!TextUtils.isEmpty(subTitle)){
                    CharSequence mText = Html.fromHtml("<b>" + subTitle + "</b>" + "<br>" + text);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(mText));
                }
            }
            Uri soundPath = null ;
            // An empty or unknown soundName gives id 0, so the default sound is used.
            int soundRes = ctx.getResources().getIdentifier(soundName,"raw", resPName);
            if(soundRes>0){
                soundPath = Uri.parse("android.resource://"+resPName+"/"+soundRes);
            }
            // With a custom sound, DEFAULT_SOUND is left out of the defaults so setSound takes
            // effect; vibration stays default either way.
            int defaults;
            if(soundPath==null){
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }else{
                defaults = Notification.DEFAULT_VIBRATE;
                mBuilder.setSound(soundPath);
            }
            Notification notification = mBuilder.setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(defaults)
                    .build();
            // A notification is keyed by tag and id: with overwrite the fixed tag lets any later
            // push with the same notify_id replace this one; otherwise the text is the tag, so
            // only a push with the same text and id replaces it.
            if(overWrite){
                mNotificationManager.notify("SDK notification", notification_id, notification);
            }else{
                mNotificationManager.notify(text, notification_id, notification);
            }
            // 发送反馈
            Log.e("xydSDKextra","noticeId:"+noticeId);
            if(!TextUtils.isEmpty(noticeId)){
                Log.e("xydSDKextra", "has noticeId:"+noticeId);
                // game_id and device_id are set here, so makeRequest does not fill them from its
                // defaults.
                final HashMap<String,String> params = new HashMap<>();
                params.put("type","receive");
                params.put("notice_id",noticeId);
                params.put("game_id",gameID);
                params.put("device_id",deviceID);
                // Reporting needs a game, a device and a platform URL; without them the report
                // goes straight to feedback storage with code -1.
                if(!TextUtils.isEmpty(gameID)&&
                        !TextUtils.isEmpty(deviceID)&&
                        !TextUtils.isEmpty(platformURL)){
                    // The report runs on a new thread so pushNotification returns without waiting
                    // on the network.
                    new Thread(){
                        @Override
                        public void run() {
                            int trys = 0;
                            // err carries over between tries, so an attempt that throws keeps the
                            // previous try's code; at most three attempts are made.
                            int err = -1;
                            while(true){
                                try {
                                    String res = XinydExtra.makeRequest(XinydExtra.platformURL,params,65325);
                                    Log.e("xydSDKextra", "record receive res:" + res);
                                    JSONObject jsonres = new JSONObject(res);
                                    err = jsonres.optInt("error_code",-1);
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                                if(err==0){
                                    break;
                                }
                                trys++;
                                if(trys>=3){
                                    break;
                                }
                            }
                            // 数据没发送给服务器端，存到反馈中
                            if(err!=0){
                                try {
                                    // After three failed tries the signed body is stored as a
                                    // feedback record with the last error code and the current
                                    // time in milliseconds.
                                    Log.e("xydSDKExtra", "error code:" + err + " ,log to feed back");
                                    String body = XinydUtils.getFeedbackBody(params, 65325);
                                    // This path uses Constant.activity as the context, while the
                                    // missing-parameter path below uses ctx.
                                    FeedbackDBManager.insertFeedback(Constant.activity,new Feedback(String.valueOf(err),body,String.valueOf(System.currentTimeMillis())));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }else{
                    try {
                        Log.e("xydSDKExtra", "missing params,log to feed back");
                        String body = XinydUtils.getFeedbackBody(params, 65325);
                        FeedbackDBManager.insertFeedback(ctx,new Feedback(String.valueOf(-1),body,String.valueOf(System.currentTimeMillis())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("xydSDKextra", "notification_error"+e.getMessage());
        }
    }
}
