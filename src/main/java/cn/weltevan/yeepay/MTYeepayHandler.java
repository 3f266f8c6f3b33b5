/*
 * There is no handleMessage override, so the base Handler's empty one would drop any message.
 */
package cn.weltevan.yeepay;

import android.os.Handler;
import android.os.Looper;

/**
 * Shares the billing looper; nothing sends it anything yet.
 */
public class MTYeepayHandler extends Handler {
	public MTYeepayHandler(Looper looper) {
		super(looper);
	}
}
