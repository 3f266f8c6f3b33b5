/*
 * Each init starts a new named HandlerThread that hosts MTSMSLibHandler, then queues
 * MSG_SMSLIB_DO_INIT to it with an MTBillingInfo whose action is "init" and whose billing index is
 * null, so init never runs on the caller's thread.
 */
package cn.weltevan;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Entry point of the library: every billing step runs on a looper of its own, off the UI thread.
 */
public class BillingManager {
	public static void init(Activity activity, BillingCallback callback) {
		HandlerThread thread = new HandlerThread("MTSMSLib");
		thread.start();
		Handler handler = new MTSMSLibHandler(thread.getLooper());
		MTBillingInfo billingInfo = new MTBillingInfo(activity, "init", callback, null);
		handler.sendMessage(handler.obtainMessage(MTSMSLibHandler.MSG_SMSLIB_DO_INIT, billingInfo));
	}
}
