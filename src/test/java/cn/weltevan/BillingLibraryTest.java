/*
 * Each test starts a local HTTP server on a free port over a temporary folder and builds a plain
 * Activity. Billing data is written as Properties text whose server key points at that port, saved
 * where MTConfig keeps the server copy, and loaded through BillingManager.init. Callbacks append
 * to events, which tests compare as strings, and payments.txt shows what completePayment reported.
 * Loopers run by hand with idle, while waitFor polls for requests that run on their own threads.
 * tearDown stops the server and resets the static status.
 */
package cn.weltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;

import billingserver.BillingServer;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.sun.net.httpserver.HttpServer;
import com.unicom.dcLoader.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library's jobs, on the billing looper that BillingManager.init starts, against the billing
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Synchronized, since the library's callbacks may run on threads other than the test's.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final BillingCallback callback = new BillingCallback() {
		public void onBillingSuccess(String billingAction, int billingSolution) {
			events.add("success " + billingAction + " " + billingSolution);
		}

		public void onBillingFail(String billingAction, int code) {
			events.add("fail " + billingAction + " " + code);
		}

		public void onBillingCancel() {
			events.add("cancel");
		}
	};

	private HttpServer server;
	private String address;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into the address.
		server = BillingServer.start(0, folder.getRoot());
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		MTSMSLib.resetBillingStatusToOK();
	}

	/** Billing data of that version and solution on the test's server, with one entry "001". */
	private String dat(int version, int solution, String init, String index001) {
		// Example: dat(2, 3, "", "alias001") gives version=2, solution=3, server=<address>, init=
		// and 001=alias001, one per line.
		return "version=" + version + "\nsolution=" + solution + "\nserver=" + address + "\ninit=" + init
				+ "\n001=" + index001 + "\n";
	}

	/** Inits the library from that server copy (null: none) and runs it to its end. */
	private void init(String serverDat) throws Exception {
		// Deleting first makes null mean no server copy, so init falls back to the bundled data.
		new File(activity.getFilesDir(), MTConfig.SERVER_DAT).delete();
		if (serverDat != null) {
			MTConfig.saveServerDat(activity, serverDat);
		}
		// Cleared just before init, so events holds only this init's callbacks.
		events.clear();
		BillingManager.init(activity, callback);
		idle();
	}

	private void bill(String billingIndex) throws Exception {
		// Queues billing straight onto the billing looper as MSG_SMSLIB_DO_BILLING with action
		// "buy", the action the asserts expect.
		Message msg = MTSMSLibHandler.obtainHandler().obtainMessage(MTSMSLibHandler.MSG_SMSLIB_DO_BILLING,
				new MTBillingInfo(activity, "buy", callback, billingIndex));
		msg.sendToTarget();
		idle();
	}

	/** Runs the UI thread (sent broadcasts), the billing looper, then the UI thread again. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Each BillingManager.init starts a new HandlerThread, so this also idles the loopers left
		// by earlier inits.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles every looper until the condition holds; the server and the requests run on threads. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		// Tries up to 100 times, 50 ms apart, about five seconds in all, before the assert fails.
		for (int i = 0; i < 100 && !met; i++) {
			Thread.sleep(50);
			idle();
			met = condition.call();
		}
		assertTrue(met);
	}

	private String payments() throws Exception {
		File file = new File(folder.getRoot(), "payments.txt");
		// A missing file means nothing was reported and reads as empty text.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void initUsesServerCopyElseBundledData() throws Exception {
		// The saved copy names solution 3, so init reports 3. With no copy or an unreadable one,
		// init reports 0, the bundled data's solution.
		init(dat(2, MTSMSLib.SOLUTION_CTAI, "", "alias001"));
		assertEquals("[success init 3]", events.toString());

		init(null);
		assertEquals("[success init 0]", events.toString());

		init("not billing data");
		assertEquals("[success init 0]", events.toString());

		// A status other than OK stops init with no callback.
		MTSMSLib.updateBillingDat("");
		assertEquals(MTSMSLib.STATUS_BAD_DAT, MTSMSLib.billingStatus());
		init(null);
		assertEquals("[]", events.toString());
	}

	@Test
	public void smsBillingCompletesOnItsSentBroadcast() throws Exception {
		// Entry 001 sends the text MT001 to the number 1065800001.
		init(dat(2, MTSMSLib.SOLUTION_SMS, "", "1065800001,MT001"));
		assertEquals("[success init 0]", events.toString());
		events.clear();

		bill("001");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1065800001", sms.getDestinationAddress());
		assertEquals("MT001", sms.getText());
		Looper billingLooper = MTSMSLibHandler.obtainHandler().getLooper();
		// Pausing the billing looper keeps the tick queued, so it can be copied before it is
		// handled.
		shadowOf(billingLooper).pause();
		// Fires the SMS's sent PendingIntent with RESULT_OK; the receiver runs on the main looper
		// and posts the tick.
		sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the head of the paused queue by reflection, the tick, and copies it, since the
		// original is recycled once it is handled.
		Message tick = Message.obtain((Message) ReflectionHelpers.getField(billingLooper.getQueue(), "mMessages"));
		shadowOf(billingLooper).unPause();
		idle();
		assertEquals("[success buy 0]", events.toString());
		assertEquals("caimi-appkey 001\n", payments());

		// The same transaction ticked again completes nothing.
		tick.sendToTarget();
		idle();
		assertEquals("[success buy 0]", events.toString());

		// events is not cleared here, so the failure is appended after the earlier success; no
		// payment line is added for it.
		bill("001");
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();
		assertEquals("[success buy 0, fail buy " + MTSMSLib.STATUS_SMS_NOT_SENT + "]", events.toString());

		events.clear();
		// An index missing from the data fails at once, before any SMS is sent.
		bill("404");
		assertEquals("[fail buy " + MTSMSLib.STATUS_UNKNOWN_INDEX + "]", events.toString());
		assertEquals("caimi-appkey 001\n", payments());
	}

	@Test
	public void officialBillingPaysThroughTheSolutionsSdk() throws Exception {
		// Each row holds the solution number, the init fields, the 001 entry, the SDK's log tag,
		// text that log must contain and the unpaid event. CUWO's entry has seven fields, the
		// third empty.
		String[][] solutions = {
				{"1", "caimi,peltevan,4000000000", "P001", "GameInterface", "doBilling P001", "fail buy 2"},
				{"2", "appid,cpcode,cpid,company,tel,caimi", "true,false,,vac001,cust001,props,1.00", "Utils",
						"pay vac001,cust001,props,1.00,", "fail buy 2"},
				{"3", "", "alias001", "EgamePay", "pay alias001", "fail buy 1"},
				{"4", "appid,appkey", "P001", "SMSPurchase", "smsOrder P001", "fail buy 0"}};
		for (String[] solution : solutions) {
			init(dat(2, Integer.parseInt(solution[0]), solution[1], solution[2]));
			assertEquals("[success init " + solution[0] + "]", events.toString());

			// Unpaid by default.
			events.clear();
			bill("001");
			// The unpaid failure codes, 2, 2, 1 and 0, equal each SDK's unpaid result value set in
			// tearDown or below.
			assertEquals("[" + solution[5] + "]", events.toString());
			String log = ShadowLog.getLogsForTag(solution[3]).toString();
			assertTrue(log, log.contains(solution[4]));

			// Sets every SDK's paid value at once, so the row's solution succeeds whichever one it
			// is.
			GameInterface.payResult = 1;
			Utils.payFlag = 9;
			EgamePay.payResult = 0;
			SMSPurchase.orderResult = 1001;
			events.clear();
			bill("001");
			assertEquals("[success buy " + solution[0] + "]", events.toString());
			// The payment report runs on its own thread, so waitFor polls for it; the file is then
			// deleted for the next row.
			waitFor(() -> payments().equals("caimi-appkey 001\n"));
			new File(folder.getRoot(), "payments.txt").delete();
			// Restores the unpaid values before the next row's unpaid check.
			GameInterface.payResult = 2;
			Utils.payFlag = 2;
			EgamePay.payResult = 1;
			SMSPurchase.orderResult = 0;
		}
	}

	@Test
	public void serverUpdatesBillingDataAndPackage() throws Exception {
		// The server's data is version 7 with solution 3, newer than the version 2 the app starts
		// with.
		Files.write(new File(folder.getRoot(), "billinginfo.dat").toPath(),
				dat(7, MTSMSLib.SOLUTION_CTAI, "", "alias001").getBytes(StandardCharsets.UTF_8));
		// The file holds version code 2 and an address, and the server answers with that address
		// only when the app's versionCode is below 2.
		Files.write(new File(folder.getRoot(), "package.txt").toPath(),
				"2 http://127.0.0.1/caimi-2.apk".getBytes(StandardCharsets.UTF_8));
		init(dat(2, MTSMSLib.SOLUTION_SMS, "", "1065800001,MT001"));
		assertEquals("[success init 0]", events.toString());

		File saved = new File(activity.getFilesDir(), MTConfig.SERVER_DAT);
		// The server's version 7 beats 2, so the library fetches /data and saves its text.
		waitFor(() -> new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("version=7"));
		Intent[] download = new Intent[1];
		// The array lets the lambda keep the started intent for the assert below.
		waitFor(() -> (download[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals("http://127.0.0.1/caimi-2.apk", download[0].getDataString());

		events.clear();
		// Called directly, because the init helper would delete the saved copy; reading that copy
		// makes the solution 3.
		BillingManager.init(activity, callback);
		idle();
		assertEquals("[success init 3]", events.toString());
	}
}
