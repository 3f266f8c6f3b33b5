/*
 * startTrackingSMSSentIntent registers the receiver with the activity for each SMS. On the first
 * broadcast it unregisters itself and posts a tick: arg1 is 1 for a failure and 0 for a success,
 * arg2 is the transaction code, and obj is the billing info. One instance holds one code at a
 * time.
 */
package cn.weltevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Waits for the sent broadcast of one billing SMS and hands its result back to the billing looper
 * as MSG_SMSLIB_TICK_TRANSACTION.
 */
public class MTSmsReceiver extends BroadcastReceiver {
	public static final String ACTION_SMS_SENT = "cn.weltevan.SMS_SENT";

	private final Activity _activity;
	private final Handler _handler;
	private MTBillingInfo _billingInfo;
	private int _transactionCode;

	public MTSmsReceiver(Activity activity, Handler handler) {
		_activity = activity;
		_handler = handler;
	}

	public void startTrackingSMSSentIntent(MTBillingInfo billingInfo, int transactionCode) {
		_billingInfo = billingInfo;
		_transactionCode = transactionCode;
		// Any ACTION_SMS_SENT broadcast matches, so the first one received is taken as this
		// transaction's result.
		_activity.registerReceiver(this, new IntentFilter(ACTION_SMS_SENT));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		_activity.unregisterReceiver(this);
		// Any result other than RESULT_OK, such as RESULT_ERROR_GENERIC_FAILURE, counts as a
		// failure.
		int failed = getResultCode() != Activity.RESULT_OK ? 1 : 0;
		_handler.sendMessage(_handler.obtainMessage(MTSMSLibHandler.MSG_SMSLIB_TICK_TRANSACTION,
				failed, _transactionCode, _billingInfo));
	}
}
