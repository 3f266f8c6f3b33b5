package mm.sms.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the CMCC MM SMS purchase SDK (a billing service, not rebuilt here). It logs each
 * call, finishes init at once and answers every order with orderResult: 1001 paid, anything else
 * failed. It answers unpaid (0) unless a test sets orderResult.
 */
public class SMSPurchase {
	public static int orderResult = 0;

	private static final SMSPurchase instance = new SMSPurchase();

	public static SMSPurchase getInstance() {
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		Log.i("SMSPurchase", "setAppInfo " + appId + "," + appKey);
	}

	public void smsInit(Context context, OnSMSPurchaseListener listener) {
		Log.i("SMSPurchase", "smsInit");
		listener.onInitFinish(0);
	}

	public void smsOrder(Context context, String paycode, OnSMSPurchaseListener listener) {
		Log.i("SMSPurchase", "smsOrder " + paycode);
		listener.onBillingFinish(orderResult, new HashMap());
	}
}
