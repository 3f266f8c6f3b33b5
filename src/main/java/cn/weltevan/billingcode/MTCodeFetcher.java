/*
 * Both readers open a stream and pass it to read, which copies it in 4096-byte chunks and decodes
 * the whole as UTF-8. Any IOException while reading, not only a missing file, also gives null.
 */
package cn.weltevan.billingcode;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the billing data: the server's copy in the files dir, or the one bundled in the assets.
 * Either gives null when there is none.
 */
public class MTCodeFetcher {

	public static String readBillingDatFromFilesDir(Activity activity, String name) {
		try {
			return read(activity.openFileInput(name));
		} catch (IOException e) {
			return null;
		}
	}

	public static String readBillingDatFromAssets(Activity activity, String name) {
		try {
			return read(activity.getAssets().open(name));
		} catch (IOException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Decoding all the bytes at once keeps multi-byte characters that straddle a chunk
		// boundary intact.
		return out.toString("UTF-8");
	}
}
