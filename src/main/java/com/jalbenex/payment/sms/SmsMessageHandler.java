/*
 * Dispatches SMS sending events, posted as message codes, to an SmsSender on the handler's thread.
 * Success releases resources; failure cancels the pending reconfirm, releases resources, clears
 * pending state and reports error 24. Simulated sending and reconfirmation clear pending state and
 * retry. Unknown codes are ignored.
 */
package com.jalbenex.payment.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class SmsMessageHandler extends Handler {

	/** SMS Message Sending Success */ 
	private final static int SMS_SEND_SUCCESS = 0x01;
	
	/** SMS Message Sending Failure */
	private final static int SMS_SEND_FAIL = 0x02;
	
	/** Simulate sending SMS message */ 
	private final static int SMS_SIMULATE_SENDING = 0x05;
	
	/** SMS Message confirmation tag: 1 */
	private final static int SMS_RECONFIRM_1 = 0x06;
	
	/** SMS sender object instance */
	private final SmsSender smsSender;
	
	SmsMessageHandler(SmsSender sender) {
		smsSender = sender;
	} // SmsMessageHandler() ends
	
	@Override
	public final void handleMessage(final Message msg) {
		// The handler's lock keeps message handling from overlapping other code synchronized on
		// this handler.
		synchronized (this) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SMS_SEND_SUCCESS:
					SmsSender.logDebug("===send SMS Success==");
					smsSender.releaseResources(smsSender.mContext);
					break;
					
				case SMS_SEND_FAIL:
					SmsSender.logDebug("===send SMS Failed==");
					// Stop the reconfirmation timer
					smsSender.timeoutHandler.removeMessages(SMS_RECONFIRM_1);
					smsSender.releaseResources(smsSender.mContext);
					final int smsSendFailedCode = 24;
					final String smsSendFailedMessage = "SMS Messages Fail to Send\uff0cPlease Retry.";
					SmsSender.clearPendingState(smsSender);
					smsSender.notifyFailure(smsSendFailedCode, smsSendFailedMessage);
					break;
					
				case SMS_SIMULATE_SENDING:
					SmsSender.logDebug("===receive SMS_Simulate_Sending==");
					SmsSender.clearPendingState(smsSender);
					SmsSender.onSimulatedSending(smsSender);
					smsSender.retrySend();
					break;					
				// A queued reconfirm clears pending state and retries when it fires; a failure
				// removes it from timeoutHandler first, so no retry follows a reported failure.
				case SMS_RECONFIRM_1: 
					SmsSender.logDebug( "===SMS_ReConfirm1==" +  smsSender.reconfirmTag );
					SmsSender.clearPendingState(smsSender);
					smsSender.retrySend();
					break;
				default : break;
			}	
		} // 'synchronized' block ends
	} // handleMessage() ends
} // SmsMessageHandler class ends
