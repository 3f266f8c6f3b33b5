/*
 * A Handler bound to the given looper, though the work is done by its static method, which runs on
 * whatever thread calls it.
 */
package cn.weltevan.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.weltevan.MTSMSLib;

/**
 * Hands a newer package that the server names to the system to download.
 */
public class MTPackageUpdateHandler extends Handler {

	public MTPackageUpdateHandler(Looper looper) {
		super(looper);
	}

	/**
	 * The server answers the package check with the newer package's address, or nothing.
	 */
	public static void downloadPackageIfNeeded(String response) {
		if (!TextUtils.isEmpty(response)) {
			// Uses the activity that MTSMSLib.init recorded; before init, activity() is null and
			// this throws NullPointerException.
			MTSMSLib.activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response)));
		}
	}
}
