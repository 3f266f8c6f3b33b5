/*
 * Bridges the Cocos2d-x game to Android dialogs, analytics and carrier billing. Static entry
 * points such as exit, showURL and buy wrap an int code and an optional object into a Message for
 * the static Handler. The handler shows dialogs, opens more games or starts a payment, and reports
 * the payment outcome back through the native buySuccess and buyFail. onCreate must run first: it
 * stores the activity in the static fields that every handler path and dialog uses, initializes
 * both billing libraries and registers the product table for each carrier.
 */
package cn.peltevan.game.caimi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.weltevan.BillingCallback;
import cn.weltevan.BillingManager;
import cn.peltevan.game.autobilling.AutoBilling;
import cn.peltevan.game.autobilling.BillingDefine;
import cn.peltevan.game.autobilling.BillingError;
import cn.peltevan.game.autobilling.BillingItem;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class caimi extends Cocos2dxActivity {

	static {
		// Loaded when the class initializes, so the native methods declared below can bind before
		// any of them is called.
		System.loadLibrary("cocos2dcpp");
		STATIC_REF = null;
	}

	static caimi STATIC_REF;

	/**
	 * Launches whatever app handles ACTION_VIEW for a fixed address, started from the activity
	 * passed in rather than from this one.
	 */
	public void onrun(Cocos2dxActivity cocos2dxActivity) {
		Uri uri = Uri.parse("http://store.example/appstore/APP_ID/CTAI_OFFICIAL");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		cocos2dxActivity.startActivity(it);
	}

	/**
	 * Builds on STATIC_REF, so it needs onCreate to have run. Saving the dialog in the static
	 * field lets closeDialog dismiss it later; a newer call replaces the reference, so only the
	 * latest dialog can be closed that way.
	 */
	public static void showAlartDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(STATIC_REF);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setNegativeButton("好的", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		(dialog = builder.create()).show();
	}

	// The dialog that caimi showed last; closeDialog dismisses it.
	static AlertDialog dialog;

	// Handles requests posted from native code: 0 exit, 5 more games, 6 purchase
	private static Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 asks for confirmation: only the positive button calls nativeCloseApp, and the
			// negative one just dismisses.
			if (msg.what == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(STATIC_REF);
				builder.setMessage("确定要退出吗");
				builder.setTitle("退出游戏");
				builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						caimi
								.nativeCloseApp();
					}
				});
				builder.setNegativeButton("再玩一会儿",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				(dialog = builder.create()).show();
			} else if (msg.what == 5) {
				MobclickAgent.onEvent(activity, "MoreGame");
				AutoBilling.ToolsHelpr.AutoShowMoreGame(STATIC_REF);
			} else if (msg.what == 6) {
				// The product name sent by buy travels in msg.obj and is looked up among the items
				// registered in onCreate.
				final String productId = (String) msg.obj;
				BillingItem item = AutoBilling.getInstance()
						.getBillingItemFromName(STATIC_REF, productId);
				AutoBilling.getInstance().Pay(STATIC_REF, item,
						new AutoBilling.BillingManagerPayCallback() {

							@Override
							public void OnSuccess(Context context,
									BillingItem item) {
								// Native code is told about the success before any dialog appears,
								// and the confirmation dialog is shown only when the SIM type is
								// CMCC.
								buySuccess(productId);
								int sim = AutoBilling.getInstance()
										.getSimType();
								if (sim == BillingDefine.SIM_TYPE_CMCC) {
									showAlartDialog("购买成功");
								}
							}

							@Override
							public void OnFailure(Context context,
									BillingItem item, BillingError error) {
								buyFail();
								// Joins the pay code, error string and error code with "|"
								// separators and a trailing "|", then both logs the text and shows
								// it to the player.
								String szFailureString = "购买失败"
										+ item.getPayCodeString() + "|"
										+ error.getErrorString() + "|"
										+ error.getErrorCode() + "|";
								Log.e("WelteVan", szFailureString);
								showAlartDialog(szFailureString);
							}

							@Override
							public void OnCancel(Context context,
									BillingItem item) {
								// A cancel is reported to native code the same way as a failure,
								// after a long toast.
								Toast.makeText(STATIC_REF, "购买取消",
										Toast.LENGTH_LONG).show();
								buyFail();
							}
						});
			}
		}

	};
	static int consumedPoint;

	/**
	 * Requests go through handle, so each one runs on the handler's Looper thread rather than on
	 * the caller's thread.
	 */
	public static void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handle.sendMessage(msg);
	}

	static Cocos2dxActivity activity;

	protected void onCreate(Bundle savedInstanceState) {
		// Both statics are assigned before super.onCreate and the billing setup, because dialogs,
		// toasts and billing calls all take STATIC_REF as their context.
		STATIC_REF = this;
		activity = this;
		super.onCreate(savedInstanceState);

		BillingManager.init(STATIC_REF, new BillingCallback() {
			
			@Override
			public void onBillingSuccess(String billingAction, int billingSolution) {
			}
			
			@Override
			public void onBillingFail(String billingAction, int code) {
			}
			
			@Override
			public void onBillingCancel() {
			}
		});
		// An init failure shows up only as a long toast with the error string and code; an init
		// success does nothing.
		AutoBilling.getInstance().init(STATIC_REF,
				new AutoBilling.BillingManagerInitCallback() {

					@Override
					public void OnSuccess(Context context) {
					}

					@Override
					public void OnFailure(Context context, BillingError error) {
						Toast.makeText(
								STATIC_REF,
								"BillingManager Init Failure|"
										+ error.getErrorString() + "|"
										+ error.getErrorCode(), Toast.LENGTH_LONG).show();
					}
				});

		// Each carrier gets its own six-item table with first values 001 to 006, while the second
		// values differ per carrier.
		AutoBilling.getInstance().putBillingItemToCTCC(
				new BillingItem("001", "", "500金币"),
				new BillingItem("002", "5065374", "500金币"),
				new BillingItem("003", "5065375", "1200金币"),
				new BillingItem("004", "5065376", "2000金币"),
				new BillingItem("005", "5065377", "4800金币"),
				new BillingItem("006", "5065378", "10000金币"));

		AutoBilling.getInstance().putBillingItemToCMCC(
				new BillingItem("001", "001", "500金币"),
				new BillingItem("002", "002", "500金币"),
				new BillingItem("003", "003", "1200金币"),
				new BillingItem("004", "004", "2000金币"),
				new BillingItem("005", "005", "4800金币"),
				new BillingItem("006", "006", "4800金币"));

		AutoBilling.getInstance().putBillingItems2CUCC(
				new BillingItem("001", "001", "500金币"),
				new BillingItem("002", "002", "500金币"),
				new BillingItem("003", "003", "1200金币"),
				new BillingItem("004", "004", "2000金币"),
				new BillingItem("005", "005", "4800金币"),
				new BillingItem("006", "006", "4800金币"));

	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Requests an RGB 5-6-5 color buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session follows the activity lifecycle and is updated right after the
		// framework call.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Implemented in the native library; the handler calls buySuccess and buyFail to report
	 * payment results.
	 */
	public static native void buySuccess(String produceId);

	public static native void buyFail();

	public static native void consumeSuccess(String produceId);

	public static native void AudioOn();

	public static native void AudioOff();

	public static native void refreshPremimuPool();

	public static native void nativeCloseApp();

	public static void share() {
		sendMessage(1, null);
	}

	public static void exit() {
		sendMessage(0, null);
	}

	public static void showInterstitialAd() {
		sendMessage(2, null);
	}

	public static void showOfferWall() {
		sendMessage(3, null);
	}

	public static void showVideoAd() {
		sendMessage(4, null);
	}

	public static void showURL() {
		sendMessage(5, null);
	}

	public static void buy(String name) {
		sendMessage(6, name);
	}

	/**
	 * Dismissal is posted to the UI thread so it works when called from another thread, and the
	 * null check covers the case where no dialog has been shown yet.
	 */
	public void closeDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
