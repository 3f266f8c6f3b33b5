/*
 * Handler that runs the billing library's steps one at a time on the looper it is given: init, SMS
 * billing, transaction ticks and a second completion step. Each step is chosen by msg.what and
 * carries an MTBillingInfo in msg.obj. Init and billing messages store their request in a
 * ThreadLocal before the work starts. Static helpers, and BillingManagerOfficial when called on
 * this thread, can then read the current request without it being passed in. The constructor
 * registers the instance as the handler returned by obtainHandler. The static helpers build
 * SMS-sent tracking and pending intents from the current request's activity.
 */
package cn.weltevan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.weltevan.billingcode.MTCodeFetcher;
import cn.weltevan.update.MTPackageUpdateHandler;
import cn.weltevan.yeepay.MTYeepayHandler;

import java.util.HashMap;
import java.util.Random;

public class MTSMSLibHandler extends Handler {
	/**
	 * Senders put an MTBillingInfo in msg.obj. Tick messages also set arg1 to 1 when the
	 * transaction failed and use arg2 for the transaction code.
	 */
	public static final int MSG_SMSLIB_DO_INIT = 100;
	public static final int MSG_SMSLIB_DO_BILLING = 200;
	public static final int MSG_SMSLIB_TICK_TRANSACTION = 300;
	public static final int MSG_SMSLIB_DO_COMPLETE2 = 400;

	private static final boolean _updatesFromServer = true;

	/**
	 * The value is seen only on the looper thread that set it, and each new init or billing
	 * message replaces the one before it.
	 */
	private static final ThreadLocal<MTBillingInfo> _billingInfoOnProgress
			= new ThreadLocal<MTBillingInfo>();
	private static final HashMap<Integer, MTBillingInfo> _dataToTickTransaction
			= new HashMap<Integer, MTBillingInfo>();
	/**
	 * Each construction overwrites this field, so obtainHandler returns the most recently created
	 * handler.
	 */
	private static Handler _self = null;
	private static Handler _yeepayHandler = null;
	private static Handler _packageUpdateHandler = null;

	public MTSMSLibHandler(Looper looper) {
		super(looper);
		// yeepay and package update handlers share this looper
		_yeepayHandler = new MTYeepayHandler(looper);
		_packageUpdateHandler = new MTPackageUpdateHandler(looper);
		// init self
		_self = this;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_SMSLIB_DO_INIT: {
				MTBillingInfo billingInfo = (MTBillingInfo) msg.obj;
				// The request is saved before the work starts, because the init code path may read
				// it back through _getOnProgressBillingInfo.
				_saveOnProgressBillingInfo(billingInfo);
				_handleInit(billingInfo);
			}
			break;

			case MSG_SMSLIB_DO_BILLING: {
				MTBillingInfo billingInfo = (MTBillingInfo) msg.obj;
				_saveOnProgressBillingInfo(billingInfo);
				_handleDoBillingSMS(billingInfo);
			}
			break;

			case MSG_SMSLIB_TICK_TRANSACTION: {
				MTBillingInfo billingInfo = (MTBillingInfo) msg.obj;
				// For example, arg1 = 1 and arg2 = -1 means a failed transaction with no code,
				// which the tick handler then ignores.
				boolean transactionFailed = msg.arg1 == 1;
				int transactionCode = msg.arg2;
				_handleTickTransaction(billingInfo, transactionFailed, transactionCode);
			}
			break;

			case MSG_SMSLIB_DO_COMPLETE2: {
				MTBillingInfo billingInfo = (MTBillingInfo) msg.obj;
				_handleDoComplete2(billingInfo);
			}
			break;

			default:
				break;
		}
	}

	private void _handleInit(MTBillingInfo billingInfo) {
		Activity activity = billingInfo._activity;
		String billingAction = billingInfo._billingAction;
		BillingCallback callback = billingInfo._callback;

		// Init goes ahead only when the status is STATUS_OK. Otherwise it returns with no callback.
		if (MTSMSLib.billingStatus() != MTSMSLib.STATUS_OK) {
			return;
		}

		MTConfig.init(activity);
		int ret = MTSMSLib.init(activity);

		// A nonzero result from library init is passed on as the failure code, and none of the
		// later steps run.
		if (ret != 0) {
			callback.onBillingFail(billingAction, ret);
			return;
		}

		// The server-downloaded data is tried first, and version 0 means it could not be loaded.
		// In that case the assets copy is trimmed and tried. If that also yields 0, the current
		// billingStatus is reported as the failure code.
		int billingDatVersion = MTSMSLib.updateBillingDat(
				MTCodeFetcher.readBillingDatFromFilesDir(activity, "billinginfo-server.dat"));

		if (billingDatVersion == 0) {
			MTSMSLib.resetBillingStatusToOK(); // NOTE: reset status
			final String billingDat = MTCodeFetcher.readBillingDatFromAssets(activity, "billinginfo.dat");
			if(!TextUtils.isEmpty(billingDat)){
				billingDatVersion = MTSMSLib.updateBillingDat(billingDat.trim());
			}

			if (billingDatVersion == 0) {// NOTE: both server and assets data update failed
				callback.onBillingFail(billingAction, MTSMSLib.billingStatus());
				return;
			}
		}

		// The loaded version is passed along so a server refresh can be decided against it.
		MTSMSLib.updateBillingDatFromServerIfNeeded(activity, billingDatVersion);

		// A 0 result sends no callback from here. STATUS_NOTHING_TO_INIT is treated as success, and
		// any other code is reported as a failure.
		ret = MTSMSLib.initSMS(activity);
		if (ret != 0) {
			if (ret == MTSMSLib.STATUS_NOTHING_TO_INIT) {
				// NOTE: force init success
				int billingSolution = MTSMSLib.billingSolution();
				callback.onBillingSuccess(billingAction, billingSolution);
			} else {
				callback.onBillingFail(billingAction, ret);
			}
			return;
		}
	}

	private static void forceInitSuccess() {
		MTBillingInfo billingInfo = _getOnProgressBillingInfo();
		String billingAction = billingInfo._billingAction;
		BillingCallback callback = billingInfo._callback;

		// NOTE: force init success
		int billingSolution = MTSMSLib.billingSolution();
		callback.onBillingSuccess(billingAction, billingSolution);
	}

	private void _handleDoBillingSMS(MTBillingInfo billingInfo) {
		Activity activity = billingInfo._activity;
		String billingAction = billingInfo._billingAction;
		BillingCallback callback = billingInfo._callback;
		String billingIndex = billingInfo._billingIndex;

		// A zero return sends no callback from here, and only a nonzero code is reported as a
		// failure.
		int ret = MTSMSLib.doBillingSMS(activity, billingIndex);
		if (ret != 0) {
			callback.onBillingFail(billingAction, ret);
			return;
		}
	}

	private void _handleTickTransaction(MTBillingInfo billingInfo, boolean transactionFailed, int transactionCode) {
		// Because ret starts at -1, a transaction code of -1 skips both tickTransaction and
		// complete. Complete runs only when tickTransaction returns 0, and the failed flag is
		// passed through to it.
		int ret = -1;
		if (transactionCode != -1) {
			ret = MTSMSLib.tickTransaction(transactionCode);
		}

		if (ret == 0) {
			String billingAction = billingInfo._billingAction;
			BillingCallback callback = billingInfo._callback;
			String billingIndex = billingInfo._billingIndex;

			MTSMSLib.complete(transactionCode, transactionFailed, billingAction, billingIndex, callback);
		}
	}

	private void _handleDoComplete2(MTBillingInfo billingInfo) {
		String billingIndex = billingInfo._billingIndex;
		MTSMSLib.doComplete2(billingIndex);
	}

	static Handler obtainHandler() {
		return _self;
	}

	private static void _saveOnProgressBillingInfo(MTBillingInfo billingInfo) {
		_billingInfoOnProgress.set(billingInfo);
	}

	public static MTBillingInfo _getOnProgressBillingInfo() {
		return _billingInfoOnProgress.get();
	}

	/**
	 * Reads the current request from the ThreadLocal, so it must be called on the looper thread
	 * while a request is active. The receiver reports back through obtainHandler.
	 */
	static void startTrackingSMSSentIntent(int transactionCode) {
		MTBillingInfo billingInfo = _getOnProgressBillingInfo();
		MTSmsReceiver smsReceiver = new MTSmsReceiver(billingInfo._activity, obtainHandler());
		smsReceiver.startTrackingSMSSentIntent(billingInfo, transactionCode);
	}

	static PendingIntent genSentPendingIntent(int transactionCode) {
		MTBillingInfo billingInfo = _getOnProgressBillingInfo();
		Intent sentIntent = new Intent(MTSmsReceiver.ACTION_SMS_SENT);
		Random random = new Random();
		// A random request code makes each broadcast PendingIntent distinct instead of matching an
		// earlier one with the same action. FLAG_ONE_SHOT lets each one be used only once.
		int sentRequestCode = random.nextInt();
		PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
				billingInfo._activity, sentRequestCode, sentIntent, PendingIntent.FLAG_ONE_SHOT);
		return sentPendingIntent;
	}

	static SmsManager getSmsManager() {
		return SmsManager.getDefault();
	}
}
