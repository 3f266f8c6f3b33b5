/*
 * Connects several carrier payment SDKs to the app's billing callback. Each init and doBilling
 * method first reads the request that MTSMSLibHandler stored for the current thread and returns
 * silently if there is none. It then captures that request's action and callback and posts the SDK
 * work to the activity's UI thread. Init methods set up an SDK and report success. The doBilling
 * methods start a payment and map the SDK's result onto onBillingSuccess, onBillingFail or
 * onBillingCancel, and a successful payment also runs MTSMSLib.completePayment on a new thread.
 * The MM pair shares the static purchase field, so initCMMMOfficial must run before
 * doBilling_CMMMOfficial.
 */
package cn.weltevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unicom.dcLoader.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class BillingManagerOfficial {
	/**
	 * Set by initCMMMOfficial and read by doBilling_CMMMOfficial, so the MM init has to come
	 * first.
	 */
	private static SMSPurchase purchase;

	public static void initCMGB3GOfficial(final Activity fActivity, final String fGameName, final String fProvider, final String fServiceTel) {
		// The request lives in a ThreadLocal, so it is only visible on the thread that saved it.
		// It is read here, before the hop to the UI thread, and then captured by the runnable.
		final MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				GameInterface.initializeApp(fActivity, fGameName, fProvider, fServiceTel);
				String billingAction = billingInfo._billingAction;
				BillingCallback callback = billingInfo._callback;
				int billingSolution = MTSMSLib.billingSolution();
				// Success is reported as soon as initializeApp returns, without checking any
				// result from the SDK.
				callback.onBillingSuccess(billingAction, billingSolution);
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	public static void doBilling_CMGB3GOfficial(final Activity fActivity, final String fOfficialBillingIndex, final String fBillingIndex) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				GameInterface.doBilling(fActivity, true, true, fOfficialBillingIndex, null, new GameInterface.IPayCallback() {
					@Override
					public void onResult(int resultCode, String billingIndex, Object obj) {
						// Only result code 1 counts as success. Code 2 and every other code go to
						// onBillingFail with the SDK's code unchanged.
						switch (resultCode) {
							case 1:
								callback.onBillingSuccess(billingAction, billingSolution);
								// The server notification starts only after the game's callback
								// has been told of success.
								sendPaymentCompleteToServer(fBillingIndex);
								break;
							case 2:
								callback.onBillingFail(billingAction, resultCode);
								break;
							default:
								callback.onBillingFail(billingAction, resultCode);
								break;
						}
					}
				});
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	public static void initCUWOOfficial(final Activity fActivity, final String fAppid, final String fCpcode, final String fCpid, final String fCompanyName, final String fTelephone, final String fAppName) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The pay-result listener given to init is empty, and success is reported right
				// after init returns.
				Utils.getInstances().init(fActivity, fAppid, fCpcode, fCpid, fCompanyName, fTelephone, fAppName, "uid", new Utils.UnipayPayResultListener() {
					@Override
					public void PayResult(String paycode, int flag, String desc) {
					}
				});
				callback.onBillingSuccess(billingAction, billingSolution);
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	@SuppressLint("SimpleDateFormat")
	public static void doBilling_CUWOOfficial(final Activity fActivity, final boolean fOtherpays, final boolean fSms, final String fCallbackUrl, final String fVaccode,
											  final String fCustomcode, final String fProps, final String fPrice, final String fBillingIndex) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The order id is a 14-digit timestamp plus ten zeros, which makes 24 characters.
				// Its uniqueness depends on the second at which pay is called.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// The base info is applied on every payment, before pay, so each payment uses the
				// flags and callback URL passed with it.
				Utils.getInstances().setBaseInfo(fActivity, fOtherpays, fSms, fCallbackUrl);
				Utils.getInstances().pay(fActivity, fVaccode, fCustomcode, fProps, fPrice, sdf.format(new Date()) + "0000000000", new Utils.UnipayPayResultListener() {
					@Override
					public void PayResult(String paycode, int flag, String desc) {
						// This check stands apart from the chain below. Flag 9 reports success,
						// flags 15 and 6 are only logged, 2 fails and 3 cancels. Any other flag
						// sends no callback at all.
						if (flag == 9) {
							callback.onBillingSuccess(billingAction, billingSolution);
							sendPaymentCompleteToServer(fBillingIndex);
						}
						if (flag == 15) {
							Log.e("WelteVanOfficial", "Not Support OtherPay Channel");
						} else if (flag == 2) {
							callback.onBillingFail(billingAction, flag);
						} else if (flag == 3) {
							callback.onBillingCancel();
						} else if (flag == 6) {
							Log.e("WelteVanOfficial", "Not Support OtherPay Channel");
						}
					}
				});
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	public static void initCTAIOfficial(final Activity fActivity) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// No SDK is set up for this carrier, so init reports success at once.
				callback.onBillingSuccess(billingAction, billingSolution);
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	public static void doBilling_CTAIOfficial(final Activity fActivity, final String fPayAlias, final String fBillingIndex) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The three listener methods map directly onto success, failure with the SDK's
				// error code, and cancel.
				EgamePay.pay(fActivity, fPayAlias, new EgamePayListener() {
					@Override
					public void paySuccess(String alias) {
						callback.onBillingSuccess(billingAction, billingSolution);
						sendPaymentCompleteToServer(fBillingIndex);
					}

					@Override
					public void payFailed(String payCode, int errorInt) {
						callback.onBillingFail(billingAction, errorInt);
					}

					@Override
					public void payCancel(String payCode) {
						callback.onBillingCancel();
					}
				});
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	static void initCMMMOfficial(final Activity fActivity, final String fAppid, final String fAppKey) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();
		// The instance is fetched on the calling thread and kept in the static field that the
		// billing call reuses.
		purchase = SMSPurchase.getInstance();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// If setAppInfo throws, failure is reported with -1, but smsInit still runs
				// afterwards. The callback can therefore receive a failure and then a later
				// success.
				try {
					purchase.setAppInfo(fAppid, fAppKey);
				} catch (Exception e1) {
					callback.onBillingFail(billingAction, -1);
					e1.printStackTrace();
				}

				try {
					purchase.smsInit(fActivity, new OnSMSPurchaseListener() {
						@Override
						public void onInitFinish(int code) {
							// Success is posted back to the UI thread whatever init code is passed
							// to this listener.
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									callback.onBillingSuccess(billingAction, billingSolution);
								}
							};
							fActivity.runOnUiThread(runnable);
						}

						@Override
						public void onBillingFinish(int code, HashMap result) {
						}
					});
				} catch (Exception e) {
					callback.onBillingFail(billingAction, -1);
					e.printStackTrace();
				}
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	public static void doBilling_CMMMOfficial(final Activity fActivity, final String fPaycode, final String fBillingIndex) {
		MTBillingInfo billingInfo = MTSMSLibHandler._getOnProgressBillingInfo();
		if (billingInfo == null) {
			return;
		}

		final String billingAction = billingInfo._billingAction;
		final BillingCallback callback = billingInfo._callback;
		final int billingSolution = MTSMSLib.billingSolution();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// If smsOrder throws, the failure code is -1, which sets it apart from the
					// SDK's own result codes.
					purchase.smsOrder(fActivity, fPaycode, new OnSMSPurchaseListener() {
						@Override
						public void onInitFinish(int code) {
						}

						@Override
						public void onBillingFinish(int code, HashMap result) {
							// Codes 1001 and 1214 both count as a completed purchase. Any other
							// code is passed unchanged to onBillingFail.
							if (code == 1001 ||code==1214) {
								callback.onBillingSuccess(billingAction, billingSolution);
								sendPaymentCompleteToServer(fBillingIndex);
							} else {
								callback.onBillingFail(billingAction, code);
							}
						}
					});
				} catch (Exception e) {
					callback.onBillingFail(billingAction, -1);
					e.printStackTrace();
				}
			}
		};
		fActivity.runOnUiThread(runnable);
	}

	/**
	 * Runs MTSMSLib.completePayment on a fresh thread so it never blocks the SDK or UI thread that
	 * called it. If the thread cannot start, the error is only printed and the game is not told.
	 */
	private static void sendPaymentCompleteToServer(final String fBillingIndex) {
		Runnable networkRunnable = new Runnable() {
			@Override
			public void run() {
				MTSMSLib.completePayment(fBillingIndex);
			}
		};
		try {
			Thread t = new Thread(networkRunnable);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
