package com.jalbenex.payment.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class SmsSender {

	/** Listener told of a payment that failed */
	public interface FailureListener {
		void onFailure(int code, String message);
	} // FailureListener interface ends

	/** Log tag */
	private final static String TAG = "SmsSender";

	/** Action of the broadcast that the radio sends when an SMS has gone, or failed to */
	private final static String ACTION_SMS_SENT = "com.jalbenex.payment.sms.SMS_SENT";

	/** SMS Message Sending Success */
	private final static int SMS_SEND_SUCCESS = 0x01;

	/** SMS Message Sending Failure */
	private final static int SMS_SEND_FAIL = 0x02;

	/** Simulate sending SMS message */
	private final static int SMS_SIMULATE_SENDING = 0x05;

	/** SMS Message confirmation tag: 1 */
	private final static int SMS_RECONFIRM_1 = 0x06;

	/** Time before a send with no result yet is reconfirmed, in milliseconds */
	private final static long RECONFIRM_DELAY = 30 * 1000;

	/** Simulated sends before the payment fails */
	private final static int MAX_SIMULATED_SENDS = 3;

	/** Context the SMS is sent from */
	final Context mContext;

	/** Handler of the sending results and of the reconfirmation timer */
	final Handler timeoutHandler;

	/** Which reconfirmation is under way, 0 before the first */
	int reconfirmTag;

	/** Listener told of failures */
	private final FailureListener mListener;

	/** Receiver of the sent broadcast */
	private BroadcastReceiver mSentReceiver;

	/** Destination number of the SMS */
	private String mNumber;

	/** Text of the SMS */
	private String mText;

	/** Whether a send awaits its result */
	private boolean mPending;

	/** Simulated sends so far */
	private int mSimulatedSends;

	public SmsSender(Context context, FailureListener listener) {
		mContext = context;
		mListener = listener;
		timeoutHandler = new SmsMessageHandler(this);
	} // SmsSender() ends

	static void logDebug(String message) {
		Log.d(TAG, message);
	} // logDebug() ends

	/** Pays by sending the text to the number */
	public void sendSms(String number, String text) {
		mNumber = number;
		mText = text;
		reconfirmTag = 0;
		mSimulatedSends = 0;
		mSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				timeoutHandler.sendEmptyMessage(getResultCode() == Activity.RESULT_OK ? SMS_SEND_SUCCESS : SMS_SEND_FAIL);
			} // onReceive() ends
		};
		mContext.registerReceiver(mSentReceiver, new IntentFilter(ACTION_SMS_SENT));
		send();
	} // sendSms() ends

	private void send() {
		mPending = true;
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
			// No SIM is ready: the SMS can't go to the radio, its sending is simulated
			timeoutHandler.sendEmptyMessage(SMS_SIMULATE_SENDING);
			return;
		}
		PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_SMS_SENT), 0);
		SmsManager.getDefault().sendTextMessage(mNumber, null, mText, sentIntent, null);
		if (reconfirmTag == 0) {
			reconfirmTag = 1;
			timeoutHandler.sendEmptyMessageDelayed(SMS_RECONFIRM_1, RECONFIRM_DELAY);
		}
	} // send() ends

	/** Sends again, unless a send awaits its result */
	void retrySend() {
		if (!mPending) {
			send();
		}
	} // retrySend() ends

	void releaseResources(Context context) {
		timeoutHandler.removeMessages(SMS_RECONFIRM_1);
		context.unregisterReceiver(mSentReceiver);
	} // releaseResources() ends

	static void clearPendingState(SmsSender sender) {
		sender.mPending = false;
	} // clearPendingState() ends

	static void onSimulatedSending(SmsSender sender) {
		sender.mSimulatedSends++;
		logDebug("simulated send " + sender.mSimulatedSends);
		if (sender.mSimulatedSends >= MAX_SIMULATED_SENDS) {
			// Still no SIM: the failure is the result that the payment now awaits
			sender.mPending = true;
			sender.timeoutHandler.sendEmptyMessage(SMS_SEND_FAIL);
		}
	} // onSimulatedSending() ends

	void notifyFailure(int code, String message) {
		Log.w(TAG, "payment failed: " + code + " " + message);
		mListener.onFailure(code, message);
	} // notifyFailure() ends
} // SmsSender class ends
