/*
 * Holds the library's state in static fields shared by every caller: the status, the activity, the
 * parsed billing data with its version and solution, and the SMS transaction counter with its
 * pending set. init records the activity and updateBillingDat installs data. initSMS and
 * doBillingSMS dispatch on the solution, either to BillingManagerOfficial or to SmsManager.
 * tickTransaction, complete and completePayment then end an SMS purchase and report it to the
 * server. HTTP calls go through MTHttpRequester, and their answers arrive later, for example at
 * needUpdateDatFromServer.
 */
package cn.weltevan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.weltevan.billingcode.MTHttpRequester;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The library's core (native in libmegjb at first; Java here): the billing status, the billing data
 * and the transactions of billing SMS. The billing data is java.util.Properties text: version,
 * solution, server (the billing server's base address), init (the comma-separated arguments of the
 * solution's init) and one entry per billing index, the comma-separated arguments of its billing:
 * number and text for SMS, else those of the solution's doBilling_*Official before the index.
 */
public class MTSMSLib {
	/**
	 * These statuses are either kept in _status or returned by the methods below, which return 0
	 * rather than STATUS_OK when they succeed.
	 */
	public static final int STATUS_OK = 2001;
	public static final int STATUS_NO_APPKEY = 2002;
	public static final int STATUS_BAD_DAT = 2003;
	public static final int STATUS_UNKNOWN_INDEX = 2004;
	public static final int STATUS_SMS_NOT_SENT = 2005;
	public static final int STATUS_NOTHING_TO_INIT = 2007;

	/**
	 * These are the values of the data's solution key. updateBillingDat accepts only SOLUTION_SMS
	 * through SOLUTION_CMMM, and in both switches SOLUTION_SMS takes the default branch.
	 */
	public static final int SOLUTION_SMS = 0;
	public static final int SOLUTION_CMGB3G = 1;
	public static final int SOLUTION_CUWO = 2;
	public static final int SOLUTION_CTAI = 3;
	public static final int SOLUTION_CMMM = 4;

	/**
	 * Starts at OK; in this class only updateBillingDat sets BAD_DAT and only
	 * resetBillingStatusToOK clears it, so one rejected load stays in force across later calls.
	 */
	private static int _status = STATUS_OK;
	private static Activity _activity = null;
	/**
	 * Only updateBillingDat assigns this field, and it replaces the whole object; the other
	 * methods just read it.
	 */
	private static Properties _billingDat = new Properties();
	private static int _billingDatVersion = 0;
	private static int _billingSolution = SOLUTION_SMS;
	// Touched on the billing looper only.
	private static int _lastTransactionCode = 0;
	/**
	 * Holds the codes whose sent broadcast has not been ticked yet; each code can be removed only
	 * once.
	 */
	private static final Set<Integer> _pendingTransactions = new HashSet<Integer>();

	public static int billingStatus() {
		return _status;
	}

	public static void resetBillingStatusToOK() {
		_status = STATUS_OK;
	}

	public static int billingSolution() {
		return _billingSolution;
	}

	public static Activity activity() {
		return _activity;
	}

	/**
	 * Needs MTConfig read first: without an app key no payment can be reported.
	 */
	public static int init(Activity activity) {
		_activity = activity;
		// An empty or null app key gives STATUS_NO_APPKEY, but the activity is still recorded and
		// _status is left unchanged.
		return TextUtils.isEmpty(MTConfig.appkey()) ? STATUS_NO_APPKEY : 0;
	}

	/**
	 * Applies billing data and returns its version; data that is missing or unreadable, or names no
	 * version or solution, sets STATUS_BAD_DAT and returns 0.
	 */
	public static int updateBillingDat(String billingDat) {
		Properties dat = new Properties();
		try {
			// Null is read as empty text, which has no version key; parseInt(null) then throws
			// NumberFormatException, and the method ends at BAD_DAT.
			dat.load(new StringReader(billingDat == null ? "" : billingDat));
			int version = Integer.parseInt(dat.getProperty("version"));
			int solution = Integer.parseInt(dat.getProperty("solution"));
			// Example: version=2 with solution=3 passes and switches to CTAI, while version=0 or
			// solution=5 parses fine but falls through to BAD_DAT with no log line.
			if (version > 0 && solution >= SOLUTION_SMS && solution <= SOLUTION_CMMM) {
				// State changes only here, so a rejected load keeps the previous data, version and
				// solution.
				_billingDat = dat;
				_billingDatVersion = version;
				_billingSolution = solution;
				return version;
			}
		} catch (IOException | NumberFormatException e) {
			Log.w("MTSMSLib", "No usable billing data: " + e.getMessage());
		}
		_status = STATUS_BAD_DAT;
		return 0;
	}

	/**
	 * Asks the server for its data version, whose answer reaches needUpdateDatFromServer, and for
	 * a package newer than this one's version code.
	 */
	public static void updateBillingDatFromServerIfNeeded(Activity activity, int billingDatVersion) {
		// With no server key this is null, and the addresses become "null/version" and
		// "null/package".
		String server = _billingDat.getProperty("server");
		MTHttpRequester.asycPostRequest(activity, server + "/version", String.valueOf(billingDatVersion),
				MTHttpRequester.HTTP_REQUEST_CHECK_VERSION);
		try {
			int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			MTHttpRequester.asycPostRequest(server + "/package", String.valueOf(versionCode),
					MTHttpRequester.HTTP_REQUEST_PACKAGE_CHECK_UPDATE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the server's data when its version is newer; the answer is saved for the next init.
	 */
	public static void needUpdateDatFromServer(Activity activity, String serverVersion) {
		try {
			// Example: with data version 2, an answer of "7" requests /data while "2" or "1" does
			// nothing; an empty or non-numeric answer throws and is ignored.
			if (Integer.parseInt(serverVersion) > _billingDatVersion) {
				// The request body is the channel from MTConfig.
				MTHttpRequester.asycPostRequest(activity, _billingDat.getProperty("server") + "/data",
						MTConfig.channel(), MTHttpRequester.HTTP_REQUEST_GETTING_DATA);
			}
		} catch (NumberFormatException e) {
			// no answer from the server
		}
	}

	/**
	 * Starts the official SDK's init, which calls back by itself, and returns 0; the SMS solution
	 * has nothing to init and returns STATUS_NOTHING_TO_INIT.
	 */
	public static int initSMS(Activity activity) {
		// The -1 limit keeps trailing empty fields, so "a,b," gives three elements. Each official
		// init needs as many fields as it reads: three for CMGB3G, six for CUWO and two for CMMM;
		// with fewer, ArrayIndexOutOfBoundsException is thrown.
		String[] args = _billingDat.getProperty("init", "").split(",", -1);
		switch (_billingSolution) {
			case SOLUTION_CMGB3G:
				BillingManagerOfficial.initCMGB3GOfficial(activity, args[0], args[1], args[2]);
				return 0;
			case SOLUTION_CUWO:
				BillingManagerOfficial.initCUWOOfficial(activity, args[0], args[1], args[2], args[3], args[4], args[5]);
				return 0;
			case SOLUTION_CTAI:
				// CTAI reads no init fields, so its init key may be empty or missing.
				BillingManagerOfficial.initCTAIOfficial(activity);
				return 0;
			case SOLUTION_CMMM:
				BillingManagerOfficial.initCMMMOfficial(activity, args[0], args[1]);
				return 0;
			default:
				return STATUS_NOTHING_TO_INIT;
		}
	}

	/**
	 * Bills the index through the official SDK, or sends its SMS and tracks the sent broadcast;
	 * the outcome comes later. An index the data lacks gives STATUS_UNKNOWN_INDEX.
	 */
	public static int doBillingSMS(Activity activity, String billingIndex) {
		// A null index is treated as unknown instead of reaching Properties.getProperty, which
		// throws on null.
		String billing = billingIndex == null ? null : _billingDat.getProperty(billingIndex);
		if (billing == null) {
			return STATUS_UNKNOWN_INDEX;
		}
		// Fields needed: one for CMGB3G, CTAI and CMMM, seven for CUWO, and two for SMS (the
		// number, then the text).
		String[] args = billing.split(",", -1);
		switch (_billingSolution) {
			case SOLUTION_CMGB3G:
				BillingManagerOfficial.doBilling_CMGB3GOfficial(activity, args[0], billingIndex);
				break;
			case SOLUTION_CUWO:
				// Anything other than "true", ignoring case, parses as false.
				BillingManagerOfficial.doBilling_CUWOOfficial(activity, Boolean.parseBoolean(args[0]),
						Boolean.parseBoolean(args[1]), args[2], args[3], args[4], args[5], args[6], billingIndex);
				break;
			case SOLUTION_CTAI:
				BillingManagerOfficial.doBilling_CTAIOfficial(activity, args[0], billingIndex);
				break;
			case SOLUTION_CMMM:
				BillingManagerOfficial.doBilling_CMMMOfficial(activity, args[0], billingIndex);
				break;
			default:
				// Pre-increment makes the first code 1; the counter has no bound and would wrap
				// past Integer.MAX_VALUE.
				int transactionCode = ++_lastTransactionCode;
				// The code is pending, and the receiver registered, before sendTextMessage runs,
				// so the sent broadcast always finds both.
				_pendingTransactions.add(transactionCode);
				PendingIntent sentIntent = MTSMSLibHandler.genSentPendingIntent(transactionCode);
				MTSMSLibHandler.startTrackingSMSSentIntent(transactionCode);
				// No delivery intent is passed; only the sent result decides the outcome.
				MTSMSLibHandler.getSmsManager().sendTextMessage(args[0], null, args[1], sentIntent, null);
				break;
		}
		// Here 0 means the billing started, not that it was paid; the outcome arrives through the
		// callback.
		return 0;
	}

	/**
	 * Returns 0 once for a pending transaction, which it ends.
	 */
	public static int tickTransaction(int transactionCode) {
		// Gives -1 for an unknown or already ticked code, so a repeated broadcast for the same
		// code completes nothing.
		return _pendingTransactions.remove(transactionCode) ? 0 : -1;
	}

	/**
	 * The callback hears the outcome first. A failure is never reported to the server, while a
	 * success queues MSG_SMSLIB_DO_COMPLETE2, so the server report runs as a later message after
	 * onBillingSuccess returns.
	 */
	public static void complete(int transactionCode, boolean transactionFailed, String billingAction,
			String billingIndex, BillingCallback callback) {
		if (transactionFailed) {
			callback.onBillingFail(billingAction, STATUS_SMS_NOT_SENT);
			return;
		}
		callback.onBillingSuccess(billingAction, _billingSolution);
		// The new MTBillingInfo carries the index on to doComplete2 and uses the activity recorded
		// by init.
		Handler handler = MTSMSLibHandler.obtainHandler();
		handler.sendMessage(handler.obtainMessage(MTSMSLibHandler.MSG_SMSLIB_DO_COMPLETE2,
				new MTBillingInfo(_activity, billingAction, callback, billingIndex)));
	}

	public static void doComplete2(String billingIndex) {
		completePayment(billingIndex);
	}

	/**
	 * Reports a paid billing index to the server; runs the request on the calling thread.
	 */
	public static void completePayment(String billingIndex) {
		// Reads the server of the data current at report time, so data loaded after the purchase
		// decides where the report goes.
		MTHttpRequester.doPostRequest(_billingDat.getProperty("server") + "/complete", MTConfig.appkey(), billingIndex);
	}
}
