package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the CTCC pay SDK (a billing service, not rebuilt here). It logs each call and
 * answers every payment with payResult at once: 0 paid, -1 cancelled, any other value failed with
 * that code. It answers unpaid unless a test sets payResult.
 */
public class EgamePay {
	public static int payResult = 1;

	public static void init(Context context) {
		Log.i("EgamePay", "init");
	}

	public static void pay(Context context, Map<String, String> payParams, EgamePayListener listener) {
		Log.i("EgamePay", "pay " + payParams);
		if (payResult == 0) {
			listener.paySuccess(payParams);
		} else if (payResult == -1) {
			listener.payCancel(payParams);
		} else {
			listener.payFailed(payParams, payResult);
		}
	}

	public static void pay(Activity activity, String payAlias, EgamePayListener listener) {
		Log.i("EgamePay", "pay " + payAlias);
		if (payResult == 0) {
			listener.paySuccess(payAlias);
		} else if (payResult == -1) {
			listener.payCancel(payAlias);
		} else {
			listener.payFailed(payAlias, payResult);
		}
	}
}
