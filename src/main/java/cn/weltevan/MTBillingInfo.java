/*
 * Bundles the activity, the action name, the callback and the billing index, all fixed at
 * construction; the index is null for init, and the action string is handed back in the callbacks.
 */
package cn.weltevan;

import android.app.Activity;

/**
 * What one billing step works on; carried in the obj of MTSMSLibHandler's messages.
 */
public class MTBillingInfo {
	final Activity _activity;
	final String _billingAction;
	final BillingCallback _callback;
	final String _billingIndex;

	public MTBillingInfo(Activity activity, String billingAction, BillingCallback callback, String billingIndex) {
		_activity = activity;
		_billingAction = billingAction;
		_callback = callback;
		_billingIndex = billingIndex;
	}
}
