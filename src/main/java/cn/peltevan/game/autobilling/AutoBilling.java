/*
 * Wraps three carrier billing SDKs behind one shared instance. init picks a SIM type from the
 * device's operator code, falls back to a caller default, and starts only the matching SDK. Pay
 * and getBillingItemFromName then branch on that stored nSimType, so init must run first; until it
 * does, Pay reports failure. Each carrier has its own BillingItem table, filled by the put
 * methods, and every SDK result is turned into OnSuccess, OnFailure or OnCancel on the caller's
 * callback.
 */
package cn.peltevan.game.autobilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

public class AutoBilling
{
	/**
	 * Called directly from inside init, on the calling thread.
	 */
	public static interface BillingManagerInitCallback
	{
		public void OnSuccess(Context context);
		public void OnFailure(Context context, BillingError error);
	};
	
	/**
	 * The item passed back is the one given to Pay, except for a null item, which is replaced by a
	 * placeholder with an empty pay code.
	 */
	public static interface BillingManagerPayCallback
	{
		public void OnSuccess(Context context, BillingItem item);
		public void OnFailure(Context context, BillingItem item, BillingError error);
		public void OnCancel(Context context, BillingItem item);
	};
	
	private static AutoBilling billingManager = null;
	
	public static AutoBilling getInstance() {
		if (billingManager == null) {
			billingManager = new AutoBilling();
		}
		
		return billingManager;
	}

	/**
	 * Empty until the matching put method replaces them; lookups search only the table for the
	 * current nSimType.
	 */
	private BillingItem [] billingCMCCItems = new BillingItem[0];
	private BillingItem [] billingCUCCItems  = new BillingItem[0];
	private BillingItem [] billingCTCCItems  = new BillingItem[0];
	
	private int nSimType = BillingDefine.SIM_TYPE_NONE;
	
	/*
	 * 拓展：
	 * 需要添加的，参考Pay里面的BillingManagerPayCallback，然后在这里添加相应代码
	 * */
	public void init(Context context, BillingManagerInitCallback billingManagerInitCallback) {
		init(context, BillingDefine.SIM_TYPE_CMCC, billingManagerInitCallback);
	}
	
	public void init(Context context, int nDefaultSimType, BillingManagerInitCallback billingManagerInitCallback)
	{
		// The detected type wins, and the default is used only when detection gives SIM_TYPE_NONE;
		// for example, operator code 46001 yields SIM_TYPE_CUCC even when the default is CMCC.
		nSimType = ToolsHelpr.getSimType(context);
		
		if (nSimType == BillingDefine.SIM_TYPE_NONE) {
			nSimType = nDefaultSimType;
		}
		
		// Reached only when the caller also passed SIM_TYPE_NONE as the default. A default outside
		// the four types is stored as is, and neither callback method is called.
		if (nSimType == BillingDefine.SIM_TYPE_NONE) {
			billingManagerInitCallback.OnFailure(context, new BillingError(BillingDefine.SIM_TYPE_NONE, "未发现SIM卡"));
		} else if (nSimType == BillingDefine.SIM_TYPE_CMCC) {
			// This branch casts context to Activity, so callers on the CMCC path must pass an
			// Activity.
			GameInterface.initializeApp((Activity) context);
			billingManagerInitCallback.OnSuccess(context);
		} else if (nSimType == BillingDefine.SIM_TYPE_CUCC) {
			Utils.getInstances().initSDK(context, 1);
			billingManagerInitCallback.OnSuccess(context);
		} else if (nSimType == BillingDefine.SIM_TYPE_CTCC) {
			EgamePay.init(context);
			billingManagerInitCallback.OnSuccess(context);
		}
	}
	
	/*
	 * 拓展：
	 * 需要添加的，参考Pay里面的BillingManagerPayCallback，然后在这里添加相应代码
	 * */
	public void Pay(final Context context, final BillingItem billingItem, final BillingManagerPayCallback billingManagerPayCallback)
	{
		
		// A null item fails at once with code -1, and no SDK is called.
		if (billingItem == null) {
			billingManagerPayCallback.OnFailure(context, new BillingItem(""), new BillingError(-1, "BillingItem为空"));
			return;
		}
		
		if (nSimType == BillingDefine.SIM_TYPE_NONE) {
			billingManagerPayCallback.OnFailure(context, billingItem, new BillingError(BillingDefine.SIM_TYPE_NONE, "未发现SIM卡"));
		} else if (nSimType == BillingDefine.SIM_TYPE_CMCC) {
			// Only the pay code goes to this SDK. Result 1 maps to success, 2 to failure and 3 to
			// cancel; any other code reaches none of the caller's methods.
			GameInterface.doBilling(context, true, true, billingItem.getPayCodeString(), null ,  new GameInterface.IPayCallback(){  
				@Override  
				public void onResult(int resultCode, String billingIndex, Object obj) {  
					if(resultCode == 1){  
						billingManagerPayCallback.OnSuccess(context, billingItem);
					}else if (resultCode == 2) {
						billingManagerPayCallback.OnFailure(context, billingItem, new BillingError(resultCode, "请查阅运营商错误"));
					} else if (resultCode == 3) {
						billingManagerPayCallback.OnCancel(context, billingItem);
					}
				}  
			});  
		} else if (nSimType == BillingDefine.SIM_TYPE_CUCC) {
			// Here flag 9 means success. The SDK's own desc text is kept in the BillingError,
			// while the other branches use a fixed message.
			Utils.getInstances().pay(context, billingItem.getPayCodeString(), new Utils.UnipayPayResultListener() {
	             @Override  
	             public void PayResult(String paycode, int flag, String desc) {  
	            	 if (flag == 9) {
	            		 billingManagerPayCallback.OnSuccess(context, billingItem);
	            	 } else if (flag == 2) {
	            		 billingManagerPayCallback.OnFailure(context, billingItem, new BillingError(flag, desc));
	            	 } else if (flag == 3) {
	            		 billingManagerPayCallback.OnCancel(context, billingItem);
	            	 }
	             }
	         });
		} else if (nSimType == BillingDefine.SIM_TYPE_CTCC) {
			// This SDK takes a parameter map and, unlike the others, also receives the item
			// description, which is null for items built without one.
			HashMap<String, String> payParams=new HashMap<String, String>();
			payParams.put("toolsAlias", billingItem.getPayCodeString());// 电信计费代码
			payParams.put("toolsDesc", billingItem.getItemDescString());// 道具描述
			EgamePay.pay(context, payParams, new EgamePayListener() {
	             @Override  
	             public void paySuccess(Map<String, String> cpParams) {
	            	 billingManagerPayCallback.OnSuccess(context, billingItem);
	             }
	             @Override
	             public void payFailed(Map<String, String> cpParams, int errorCode) {
	            	 billingManagerPayCallback.OnFailure(context, billingItem, new BillingError(errorCode, "请查阅运营商错误"));
	             }
	             @Override
	             public void payCancel(Map<String, String> cpParams) {
	            	 billingManagerPayCallback.OnCancel(context, billingItem);
	             }
	         });
		}
	}
	
	/**
	 * Returns the first item in the current carrier's table whose name equals nameString. It
	 * returns null when no item matches or no SIM type is set, and it never returns items from
	 * other carriers' tables.
	 */
	public BillingItem getBillingItemFromName(final Context context, final String nameString) {
		BillingItem [] billingItem = null;
		
		if (nSimType == BillingDefine.SIM_TYPE_NONE) {
			return null;
		} else if (nSimType == BillingDefine.SIM_TYPE_CMCC) {
			billingItem = billingCMCCItems;
		} else if (nSimType == BillingDefine.SIM_TYPE_CTCC) {
			billingItem = billingCTCCItems;
		} else if (nSimType == BillingDefine.SIM_TYPE_CUCC) {
			billingItem = billingCUCCItems;
		}
		
		for (BillingItem billingItem2 : billingItem) {
			if (billingItem2.getItemNameString().equals(nameString)) {
				return billingItem2;
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the table rather than adding to it, and returns the new count; calling with no
	 * arguments empties it.
	 */
	public int putBillingItemToCMCC(final BillingItem ... billingItems) {
		billingCMCCItems = billingItems;
		return billingCMCCItems.length;
	}
	
	public int putBillingItems2CUCC(final BillingItem ... billingItems) {
		billingCUCCItems = billingItems;
		return billingCUCCItems.length;
	}
	
	public int putBillingItemToCTCC(final BillingItem ... billingItems) {
		billingCTCCItems = billingItems;
		return billingCTCCItems.length;
	}
	
	public int getSimType()
	{
		return nSimType;
	}
	
	public static class ToolsHelpr {
		public static void LogE(final String ... strings) {
			for (String string : strings) {
				Log.e("=== LOG ===", string);
			}
		}
		
		/**
		 * Maps the string from TelephonyManager.getSimOperator to a SIM type: three codes map to
		 * CMCC, one each maps to CUCC and CTCC, and anything else maps to SIM_TYPE_NONE.
		 */
		public static int getSimType(Context context)
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simTypeString = telephonyManager.getSimOperator();
			if ( (simTypeString.equals("46000")) || (simTypeString.equals("46002")) || (simTypeString.equals("46007"))) {
				return BillingDefine.SIM_TYPE_CMCC;
			} else if (simTypeString.equals("46001")) {
				return BillingDefine.SIM_TYPE_CUCC;
			} else if (simTypeString.equals("46003")) {
				return BillingDefine.SIM_TYPE_CTCC;
			} else
			{
				return BillingDefine.SIM_TYPE_NONE;
			}
		}
		
		/**
		 * Reads a string from the application's manifest meta-data; a failed package lookup is
		 * thrown to the caller.
		 */
		public static String getApplicationMetaData(final Context context, final String keyString) throws Exception
		{
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);         
				return applicationInfo.metaData.getString(keyString);
		}
		
		/**
		 * Builds a view Intent from the MT_APPKEY and MT_CHANNEL meta-data values and opens it. A
		 * failure in the lookup or in starting the activity is only printed, so nothing opens.
		 */
		public static void AutoShowMoreGame(Context context)
		{
			try {
				Uri uri = Uri.parse("http://m.publisher.example/hoono/appstore/" + getApplicationMetaData(context, "MT_APPKEY") + "/" + getApplicationMetaData(context, "MT_CHANNEL"));
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));  
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
