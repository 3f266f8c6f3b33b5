package com.unicom.dcLoader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the CUCC pay SDK (a billing service, not rebuilt here). It logs each call and
 * answers every payment with payFlag at once: 9 paid, 2 failed, 3 cancelled. It answers unpaid (2)
 * unless a test sets payFlag.
 */
public class Utils {
	public static int payFlag = 2;

	private static final Utils instance = new Utils();

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String desc);
	}

	public static Utils getInstances() {
		return instance;
	}

	public void initSDK(Context context, int mode) {
		Log.i("Utils", "initSDK " + mode);
	}

	public void init(Activity activity, String appid, String cpcode, String cpid, String company,
			String telephone, String appName, String uid, UnipayPayResultListener listener) {
		Log.i("Utils", "init " + appid + "," + cpcode + "," + cpid + "," + company + "," + telephone + "," + appName);
	}

	public void setBaseInfo(Activity activity, boolean otherPays, boolean sms, String callbackUrl) {
		Log.i("Utils", "setBaseInfo " + otherPays + "," + sms + "," + callbackUrl);
	}

	public void pay(Context context, String paycode, UnipayPayResultListener listener) {
		Log.i("Utils", "pay " + paycode);
		listener.PayResult(paycode, payFlag, payFlag == 9 ? "" : "未支付");
	}

	public void pay(Activity activity, String vaccode, String customcode, String props, String price,
			String orderId, UnipayPayResultListener listener) {
		Log.i("Utils", "pay " + vaccode + "," + customcode + "," + props + "," + price + "," + orderId);
		listener.PayResult(vaccode, payFlag, payFlag == 9 ? "" : "未支付");
	}
}
