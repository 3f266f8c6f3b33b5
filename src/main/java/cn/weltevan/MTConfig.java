/*
 * Keeps the app key and channel in static fields that init fills from the application's manifest
 * meta-data, and writes the server's billing data to the private file SERVER_DAT, which
 * MTCodeFetcher.readBillingDatFromFilesDir can read back. Until init succeeds, both getters return
 * null.
 */
package cn.weltevan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's settings for the library, read from the manifest's meta-data.
 */
public class MTConfig {
	public static final String SERVER_DAT = "billinginfo-server.dat";

	private static String _appkey;
	private static String _channel;

	public static void init(Activity activity) {
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing key leaves its field null; a manifest with no meta-data at all makes
			// metaData null, and the NullPointerException that follows is caught below.
			_appkey = metaData.getString("MT_APPKEY");
			_channel = metaData.getString("MT_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String appkey() {
		return _appkey;
	}

	public static String channel() {
		return _channel;
	}

	/**
	 * Keeps the billing data fetched from the server for the next init.
	 */
	public static void saveServerDat(Activity activity, String billingDat) {
		try {
			// MODE_PRIVATE replaces any earlier copy rather than appending to it.
			FileOutputStream out = activity.openFileOutput(SERVER_DAT, Context.MODE_PRIVATE);
			out.write(billingDat.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("MTConfig", "Cannot save " + SERVER_DAT, e);
		}
	}
}
