package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.extra.MyGcmListenerService;
import com.bravalio.platform.android.extra.RegistrationIntentService;
import com.bravalio.platform.android.extra.XinydExtra;
import com.jalbenex.payment.sms.SmsSender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import platform.PlatformServer;

/**
 * An example game that starts the SDK and uses it, with Robolectric as Android and the platform
 * stand-in as the platform's back end. Run it with: mvn -B -q test -Dtest=ExampleGame
 * It is an example, not a test: it prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's own Activity. */
    public static class GameActivity extends Activity {
    }

    private String payment;

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The platform's back end, reached through the JVM's proxy settings so that the SDK's URLs stay
        PlatformServer platform = new PlatformServer("example-secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(platform.getPort()));

        // The game sets the SDK's settings and starts it
        Constant.activity = game;
        Constant.clientID = "example-client";
        Constant.clientSecret = "example-secret";
        Constant.gameID = "1001";
        Constant.deviceID = "example-device";
        Constant.platformID = XinydExtra.Platform.GAME168;
        XinydExtra.initExtra();

        // Android runs the service that initExtra started: it registers the GCM token
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(game).getNextStartedService())
                .create().handleIntent();

        // GCM delivers a push to MyGcmListenerService
        JSONObject payload = new JSONObject().put("title", "Raid").put("text", "The boss is up")
                .put("subtitle", "Tonight").put("notice_id", "42");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "example-sender").putExtra("default", payload.toString());
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        for (int i = 0; i < 100 && platform.answers.size() < 2; i++) {
            Thread.sleep(50); // the receipt report goes on its own thread
        }
        platform.stop();
        for (int i = 0; i < platform.received.size(); i++) {
            System.out.println("platform received: " + platform.received.get(i)
                    + ", answered error_code " + platform.answers.get(i));
        }
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // The game pays by SMS
        SmsSender sender = new SmsSender(game, (code, message) -> payment = "failed: " + code + " " + message);
        sender.sendSms("10086", "PAY 1001");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("SMS handed to SmsManager: to " + sms.getDestinationAddress() + ": " + sms.getText());
        sms.getSentIntent().send(Activity.RESULT_OK); // the radio's answer
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("payment: " + (payment == null ? "sent, the radio answered RESULT_OK" : payment));
    }
}
