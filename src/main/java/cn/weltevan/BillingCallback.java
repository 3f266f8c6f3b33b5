/*
 * In MTSMSLib, a success gets the active solution number and a failure gets a status code such as
 * STATUS_SMS_NOT_SENT.
 */
package cn.weltevan;

/**
 * Hears the outcome of init and billing; called on the billing looper or, for the official SDKs,
 * on the UI thread.
 */
public interface BillingCallback {
	void onBillingSuccess(String billingAction, int billingSolution);

	void onBillingFail(String billingAction, int code);

	void onBillingCancel();
}
