/*
 * Robolectric tests that drive the SDK from start to finish. setUp starts a local PlatformServer
 * and sends HTTP to it through JVM proxy properties. It then fills Constant and calls
 * XinydExtra.initExtra. Each test runs the registration service or delivers GCM pushes to
 * MyGcmListenerService. It checks the notifications posted, the requests the server received with
 * their answers, and the rows in the feedback database. Receipt reports arrive off the test
 * thread, so tests poll with waitFor. Static SDK state and proxy properties last across tests, and
 * tearDown resets them.
 */
package com.bravalio.platform.android.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class XinydExtraTest {

    /**
     * The same value goes to the server and to Constant.clientSecret so that the signs match.
     * refusedReceiptIsKeptAsFeedback changes only the SDK's copy to provoke BAD_SIGN.
     */
    private static final String SECRET = "test-secret";

    private Activity activity;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // The server is created first because its port is chosen at bind time and must be known
        // before the proxy points at it.
        server = new PlatformServer(SECRET);
        useProxy(server.getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Constant.activity = activity;
        Constant.clientID = "client-1";
        Constant.clientSecret = SECRET;
        Constant.gameID = "game-1";
        Constant.deviceID = "device-1";
        Constant.platformID = XinydExtra.Platform.GAME168;
        // initExtra runs only after every Constant field is set; the first test checks that it
        // copies them into XinydExtra's own static fields.
        XinydExtra.initExtra();
    }

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide and XinydExtra's fields are static, so both are reset here
        // or the next test would inherit them.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        XinydExtra.shouldPushNotification = true;
    }

    @Test
    public void initExtraTakesSettingsStartsRegistrationAndBroadcasts() {
        assertEquals("game-1", XinydExtra.gameID);
        assertEquals(SECRET, XinydExtra.clientSecret);
        assertEquals("http://platform1.example/", XinydExtra.platformURL);
        assertEquals(activity, XinydExtra.activity);
        // Robolectric records startService calls; initExtra is expected to have started
        // RegistrationIntentService.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // get(0) relies on the active broadcast being the first one the application sent in this
        // test.
        Intent active = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.bravalio.platform.android.broadcast.active", active.getAction());
        assertTrue(active.hasCategory(activity.getPackageName()));
    }

    @Test
    public void registrationPostsTheSignedToken() throws Exception {
        register();
        // Exactly one request, answered error_code 0, which the server gives only when its
        // recomputed sign matches.
        assertEquals(Collections.singletonList(0), server.answers);
        JSONObject request = server.received.get(0);
        assertEquals(65290, request.getInt("mid"));
        JSONObject payload = request.getJSONObject("payload");
        // The InstanceID used here derives the token from package, sender id and scope alone, so
        // asking again yields the same token the service posted.
        String token = InstanceID.getInstance(activity).getToken(XinydExtra.senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, payload.getString("reg_id"));
        assertEquals("android", payload.getString("os_type"));
        assertEquals("client-1", payload.getString("client_id"));
        assertEquals("device-1", payload.getString("device_id"));
        // The secret only feeds the sign and must not travel in the payload.
        assertFalse(payload.has("client_secret"));
    }

    @Test
    public void registrationTriesAnAnswerWithoutErrorCodeThreeTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        silent.createContext("/", exchange -> {
            calls.incrementAndGet();
            // A content length of 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        silent.start();
        try {
            useProxy(silent.getAddress().getPort());
            register();
        } finally {
            // Stopped in finally so the port is freed even when register throws. tearDown then
            // clears the proxy that now points here.
            silent.stop(0);
        }
        assertEquals(3, calls.get());
    }

    @Test
    public void pushShowsNotificationWithTapIntent() throws Exception {
        receive(new JSONObject().put("title", "Raid").put("text", "The boss is up").put("subtitle", "Tonight")
                .put("notice_id", "n-7").put("frontend_params", "raid=1"));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Raid", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The boss is up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the start of the big text is fixed: it must begin with the subtitle.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Tonight"));
        // getIdentifier returns 0 when no drawable named ic_stat_name exists, hence the check
        // before comparing with the small icon.
        int icon = activity.getResources().getIdentifier("ic_stat_name", "drawable", activity.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, notification.getSmallIcon().getResId());
        // getSavedIntent gives the Intent wrapped in the PendingIntent, the one delivered when the
        // user taps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
        assertEquals("n-7", tap.getStringExtra("notice_id"));
        assertEquals("raid=1", tap.getStringExtra("frontend_params"));
        // Waits for the receipt request so that it reaches the server before tearDown stops it.
        waitFor(() -> server.answers.size() == 1); // the receipt report
    }

    @Test
    public void olderNotificationKeepsItsOwnNoticeId() throws Exception {
        receive(new JSONObject().put("title", "Old").put("text", "a").put("notice_id", "n-1"));
        receive(new JSONObject().put("title", "New").put("text", "b").put("notice_id", "n-2"));
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            String noticeId = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notice_id");
            assertEquals(title.equals("Old") ? "n-1" : "n-2", noticeId);
        }
        waitFor(() -> server.answers.size() == 2);
    }

    @Test
    public void overwriteReplacesAndHtmlIsTakenFirst() throws Exception {
        receive(new JSONObject().put("title", "First").put("text", "one").put("overwrite", true));
        receive(new JSONObject().put("title", "Second").put("text", "two").put("overwrite", true));
        Bundle both = new Bundle();
        both.putString("html", new JSONObject().put("title", "<b>Html</b>").put("text", "three").toString());
        both.putString("default", new JSONObject().put("title", "Plain").put("text", "three").toString());
        receive(both);
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        List<String> titles = new ArrayList<>();
        for (Notification notification : shown) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        assertTrue(titles.contains("Second"));
        assertTrue(titles.contains("Html"));
    }

    @Test
    public void noJsonOrDisabledPushShowsNothing() throws Exception {
        Bundle noJson = new Bundle();
        noJson.putString("default", "not json");
        receive(noJson);
        XinydExtra.shouldPushNotification = false;
        receive(new JSONObject().put("title", "Hidden").put("text", "off"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushReportsReceiptToThePlatform() throws Exception {
        receive(new JSONObject().put("title", "Raid").put("text", "up").put("notice_id", "n-8"));
        waitFor(() -> server.answers.size() == 1);
        JSONObject request = server.received.get(0);
        // The receipt uses a different mid from registration; its payload carries type receive and
        // the push's notice_id.
        assertEquals(65325, request.getInt("mid"));
        assertEquals("receive", request.getJSONObject("payload").getString("type"));
        assertEquals("n-8", request.getJSONObject("payload").getString("notice_id"));
        assertEquals(Collections.singletonList(0), server.answers);
    }

    @Test
    public void refusedReceiptIsKeptAsFeedback() throws Exception {
        // Only the SDK's copy changes, so every sign is wrong and the server answers BAD_SIGN.
        XinydExtra.clientSecret = "not-the-secret";
        receive(new JSONObject().put("title", "Raid").put("text", "up").put("notice_id", "n-9"));
        // The row appears only after the last attempt fails, off the test thread, hence the
        // polling.
        waitFor(() -> !feedback().isEmpty());
        // Three requests are expected before the report is stored as feedback.
        assertEquals(3, server.received.size());
        String[] row = feedback().get(0);
        // The error_code column holds the server's code, and body holds the JSON made by
        // getFeedbackBody with the receipt's mid and payload.
        assertEquals(String.valueOf(PlatformServer.BAD_SIGN), row[0]);
        JSONObject body = new JSONObject(row[1]);
        assertEquals(65325, body.getInt("mid"));
        assertEquals("n-9", body.getJSONObject("payload").getString("notice_id"));
    }

    @Test
    public void missingIdsKeepFeedbackAtOnceAndSendNothing() throws Exception {
        // An empty device id is expected to skip the network entirely.
        XinydExtra.deviceID = "";
        receive(new JSONObject().put("title", "Raid").put("text", "up").put("notice_id", "n-10"));
        // The row with code -1 exists as soon as receive returns, so no waitFor is needed here.
        assertEquals("-1", feedback().get(0)[0]);
        assertTrue(server.received.isEmpty());
    }

    private void useProxy(int port) {
        // Plain-http connections in this JVM honour these properties, so a request to any host,
        // such as platform1.example, goes to the loopback port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void register() {
        // getNextStartedService removes the intent it returns, so a second call within one test
        // would get none.
        Intent started = shadowOf(activity).getNextStartedService();
        // handleIntent runs the service's work on the test thread, so registration requests are
        // finished when this returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }

    private void receive(JSONObject payload) {
        Bundle data = new Bundle();
        // Pushes travel as a JSON string under the key default, the form these tests expect the
        // SDK to read.
        data.putString("default", payload.toString());
        receive(data);
    }

    /** Delivers a push as GCM does: a RECEIVE intent to MyGcmListenerService. */
    private void receive(Bundle data) {
        // GcmListenerService.onStartCommand reads from and hands all extras to onMessageReceived.
        // startCommand runs that synchronously, so any notification is posted when this returns.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data).putExtra("from", "sender");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // These are the notifications currently posted; one replaced under the same id counts
        // once, which the overwrite test relies on.
        return shadowOf(manager).getAllNotifications();
    }

    private List<String[]> feedback() {
        List<String[]> rows = new ArrayList<>();
        File file = activity.getDatabasePath(FeedbackDBManager.DB_NAME);
        // No file yet means nothing was stored. Returning an empty list lets waitFor keep polling
        // instead of failing.
        if (!file.exists()) {
            return rows;
        }
        // Opened read-only so that the check cannot create or alter the database the SDK writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT error_code, body FROM " + FeedbackDBManager.TABLE_FEEDBACK, null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        } catch (SQLiteException e) {
            // the table is not made yet
        } finally {
            db.close();
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds. It then asserts once more, so a
        // timeout fails on the condition's last value.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
