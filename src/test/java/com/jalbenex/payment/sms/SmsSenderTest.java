/*
 * Robolectric tests of SmsSender. Each test sends one SMS and supplies the radio's answer by
 * firing the sent PendingIntent. It advances the main looper's clock to run the handler's
 * messages. It then checks the shadow SmsManager's last sent message, the receivers still
 * registered and the codes given to the failure listener.
 */
package com.jalbenex.payment.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

	private final List<Integer> failures = new ArrayList<>();
	private Activity activity;
	private SmsSender sender;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener records only codes, so tests compare exact sequences such as [24].
		sender = new SmsSender(activity, (code, message) -> failures.add(code));
		// The SmsManager shadow is shared across the process; clearing it here makes a later null
		// mean nothing was sent in this test.
		smsManager().clearLastSentTextMessageParams();
	}

	@Test
	public void sendHandsNumberAndTextToSmsManager() {
		sender.sendSms("10086", "PAY 42");
		ShadowSmsManager.TextSmsParams sent = smsManager().getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("PAY 42", sent.getText());
	}

	@Test
	public void radioOkReleasesTheReceiverWithNoFailureAndSendsNoMore() throws Exception {
		sender.sendSms("10086", "PAY 42");
		radioAnswers(Activity.RESULT_OK);
		assertTrue(failures.isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertNull(smsManager().getLastSentTextMessageParams());
	}

	@Test
	public void radioErrorGivesTheGame24AndStopsTheReconfirmation() throws Exception {
		sender.sendSms("10086", "PAY 42");
		radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(Collections.singletonList(24), failures);
		assertNull(smsManager().getLastSentTextMessageParams());
	}

	@Test
	public void reconfirmationTimerSendsAgain() {
		sender.sendSms("10086", "PAY 42");
		smsManager().clearLastSentTextMessageParams();
		// One minute is past the 30 s delay, so the reconfirm message fires and a second send
		// appears. reconfirmTag stays 1 because it is set only on the first send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("PAY 42", smsManager().getLastSentTextMessageParams().getText());
		assertEquals(1, sender.reconfirmTag);
		assertTrue(failures.isEmpty());
	}

	@Test
	public void noSimReadySendsNothingAndGivesTheGame24() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM absent, send() posts simulated sends and never reaches SmsManager. idle()
		// drains the messages, and the test expects them to end in one failure, code 24.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		sender.sendSms("10086", "PAY 42");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(smsManager().getLastSentTextMessageParams());
		assertEquals(Collections.singletonList(24), failures);
	}

	/** The radio's result for the sent SMS, then a minute with no more sends. */
	private void radioAnswers(int result) throws Exception {
		ShadowSmsManager shadow = smsManager();
		// send(result) sets the result code that SmsSender's receiver turns into a success or
		// failure message.
		shadow.getLastSentTextMessageParams().getSentIntent().send(result);
		// Cleared so that any resend during the minute that follows shows up as non-null.
		shadow.clearLastSentTextMessageParams();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	private static ShadowSmsManager smsManager() {
		return shadowOf(SmsManager.getDefault());
	}
}
