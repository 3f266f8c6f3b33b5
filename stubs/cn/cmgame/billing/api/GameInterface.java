package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the CMCC game billing SDK (a billing service, not rebuilt here). It logs each call
 * and answers every payment with payResult at once: 1 paid, 2 failed, 3 cancelled. It answers
 * unpaid (2) unless a test sets payResult.
 */
public class GameInterface {
	public static int payResult = 2;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public static void initializeApp(Activity activity) {
		Log.i("GameInterface", "initializeApp");
	}

	public static void initializeApp(Activity activity, String gameName, String provider, String serviceTel) {
		Log.i("GameInterface", "initializeApp " + gameName + "," + provider + "," + serviceTel);
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		Log.i("GameInterface", "doBilling " + billingIndex);
		callback.onResult(payResult, billingIndex, null);
	}
}
