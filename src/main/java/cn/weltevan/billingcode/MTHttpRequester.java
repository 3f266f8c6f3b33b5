/*
 * Sends form-encoded HTTP POSTs and plain GETs with five-second connect and read timeouts,
 * returning the body of a 200 response or an empty string. The async variants run the POST on a
 * new thread and post the result to a static Handler. That Handler uses the request-type code in
 * arg1 to pass the response to the package-update, data-saving or version-check routine, and the
 * Activity, when one is given, travels in msg.obj.
 */
package cn.weltevan.billingcode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.weltevan.MTConfig;
import cn.weltevan.MTSMSLib;
import cn.weltevan.update.MTPackageUpdateHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MTHttpRequester {

	private final static String TAG = "HttpRequester";
	/**
	 * Request-type codes carried in Message.arg1; HTTP_REQUEST_UNKNOWN and
	 * HTTP_REQUEST_PAYMENT_COMPLETE have no case in the handler, so their responses are dropped.
	 */
	public final static int HTTP_REQUEST_UNKNOWN = 3000;
	public final static int HTTP_REQUEST_PACKAGE_CHECK_UPDATE = 3001;
	public final static int HTTP_REQUEST_GETTING_DATA = 3002;
	public final static int HTTP_REQUEST_CHECK_VERSION = 3003;
	public final static int HTTP_REQUEST_PAYMENT_COMPLETE= 3004;

	/**
	 * Created when the class loads, so it binds to the Looper of the thread that first touches
	 * this class; handleMessage runs there, not on the request thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String response = bundle.getString("response");
			switch (msg.arg1) {
			case HTTP_REQUEST_PACKAGE_CHECK_UPDATE:
				MTPackageUpdateHandler.downloadPackageIfNeeded(response);
				break;

			case HTTP_REQUEST_GETTING_DATA:
				// The data and version cases need the Activity, so responses from the overload
				// that sends none are ignored here.
				if (msg.obj != null) {
					MTConfig.saveServerDat((Activity) msg.obj, response);
				}

				break;
			case HTTP_REQUEST_CHECK_VERSION:
				if (msg.obj != null) {
					MTSMSLib.needUpdateDatFromServer((Activity)msg.obj, response);
					
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A non-200 status or an IOException leaves the empty string. Only IOException is caught, and
	 * unlike the POST methods the body is not trimmed.
	 */
	public static String doGetRequest(String url) {
		String result = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);

			HttpGet httpget = new HttpGet(url);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			Log.i(TAG, "Cannot connect to network!");
			e.printStackTrace();
		}
		return result;
	}

	public static String doPostRequest(String url, String data) {
		String result = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		// The whole payload goes as a single form field named data.
		nameValuePairs.add(new BasicNameValuePair("data", data));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			Log.i(TAG, "Cannot connect to network!");
			e.printStackTrace();
		}
		// Trimmed, so a body made only of whitespace also comes back empty.
		return result.trim();
	}

	/**
	 * Same as the two-argument POST, but adds the app key as mt_appkey ahead of data.
	 */
	public static String doPostRequest(String url, String appkey, String data) {
		String result = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("mt_appkey", appkey));
		nameValuePairs.add(new BasicNameValuePair("data", data));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			Log.i(TAG, "Cannot connect to network!");
			e.printStackTrace();
		}
		return result.trim();
	}

	/**
	 * Returns at once; the response, empty on any failure, reaches the handler later with no
	 * Activity attached.
	 */
	public static void asycPostRequest(final String url, final String data,
			final int requestType) {
		Runnable networkRunnable = new Runnable() {
			public void run() {
				String response = MTHttpRequester.doPostRequest(url, data);
				// arg1 carries the request type that the handler switches on.
				Message msg = Message.obtain();
				msg.arg1 = requestType;
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		};
		try {
			Thread requestThread = new Thread(networkRunnable);
			requestThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the overload above, but stores the Activity in msg.obj, which the data and version
	 * cases require.
	 */
	public static void asycPostRequest(final Activity activity, final String url, final String data,
			final int requestType) {
		Runnable networkRunnable = new Runnable() {
			public void run() {
				String response = MTHttpRequester.doPostRequest(url, data);
				Message msg = Message.obtain();
				msg.arg1 = requestType;
				msg.obj=activity;
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		};
		try {
			Thread requestThread = new Thread(networkRunnable);
			requestThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
