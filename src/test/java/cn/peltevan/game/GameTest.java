/*
 * Robolectric tests that start the launcher activity named in the manifest and drive caimi's
 * static entry points: buy, exit, showURL and showAlartDialog. The Natives shadow replaces caimi's
 * native methods with recorders, so tests read the outcomes from a calls list that setUp empties.
 * tearDown resets the payment classes' static result fields, which would otherwise carry into the
 * next test. Most steps are followed by idle, so that work posted to the main looper runs before
 * the asserts.
 */
package cn.peltevan.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.peltevan.game.autobilling.AutoBilling;
import cn.peltevan.game.caimi.CMGameApplication;
import cn.peltevan.game.caimi.caimi;
import cn.weltevan.MTSMSLib;

import com.unicom.dcLoader.Utils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's jobs, run from caimi as the manifest starts it and as the native game calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.Natives.class)
public class GameTest {

	/** Records what reaches caimi's native methods. */
	@Implements(caimi.class)
	public static class Natives extends ShadowActivity {
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		public static void buySuccess(String produceId) {
			calls.add("buySuccess " + produceId);
		}

		@Implementation
		public static void buyFail() {
			calls.add("buyFail");
		}

		@Implementation
		public static void nativeCloseApp() {
			calls.add("nativeCloseApp");
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Natives.calls.clear();
	}

	/** The stand-ins answer unpaid again, as the library's tests expect whichever class runs first. */
	@After
	public void tearDown() {
		// These match the unpaid values BillingLibraryTest uses: GameInterface 2, Utils 2 and
		// EgamePay 1.
		GameInterface.payResult = 2;
		Utils.payFlag = 2;
		EgamePay.payResult = 1;
	}

	/** Starts the manifest's launcher activity with the SIM of that operator (null: none). */
	@SuppressWarnings("unchecked")
	private ActivityController<caimi> start(String simOperator) throws Exception {
		if (simOperator != null) {
			// The operator code chooses the SDK that caimi pays through; with null no operator is
			// set, and the default items apply.
			shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the manifest rather than named, so the test follows
		// whatever class the manifest launches.
		Class<caimi> launcher = (Class<caimi>) Class.forName(launch.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible in turn.
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	private static void idle() {
		// Idles only the main looper; work posted to other loopers stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsFromTheManifest() throws Exception {
		assertTrue(app instanceof CMGameApplication);
		ActivityController<caimi> controller = start(null);
		caimi game = controller.get();
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// Idles every looper, including the billing looper that init starts, so MTSMSLib.init has
		// recorded the activity before the assertSame.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		assertSame(game, MTSMSLib.activity());
		// No SIM: CMCC's items by default.
		assertEquals("003", AutoBilling.getInstance().getBillingItemFromName(game, "003").getPayCodeString());
		// Pausing and resuming after setup checks that the lifecycle callbacks run without
		// throwing.
		controller.pause().resume();
	}

	@Test
	public void buyPaysThroughTheCarrierOfTheSim() throws Exception {
		// Set before the first start so that the purchase through GameInterface succeeds.
		GameInterface.payResult = 1;
		start("46000");
		caimi.buy("003");
		idle();
		assertEquals("[buySuccess 003]", Natives.calls.toString());
		assertEquals("购买成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Natives.calls.clear();
		// 2 is already Utils' reset value, but setting it here keeps this expected failure
		// independent of test order.
		Utils.payFlag = 2;
		start("46001");
		caimi.buy("004");
		idle();
		assertEquals("[buyFail]", Natives.calls.toString());
		// The message joins the item's code, a reason and the code 2 set above, each followed by
		// '|'.
		assertEquals("购买失败004|未支付|2|", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Natives.calls.clear();
		// -1 takes the path that ends in buyFail and a toast rather than a dialog.
		EgamePay.payResult = -1;
		start("46003");
		caimi.buy("005");
		idle();
		assertEquals("[buyFail]", Natives.calls.toString());
		assertEquals("购买取消", ShadowToast.getTextOfLatestToast());
		// The EgamePay log tag shows which alias item "005" was billed with.
		assertTrue(ShadowLog.getLogsForTag("EgamePay").toString().contains("toolsAlias=5065377"));

		// 0 would succeed, so the failure below can only come from the unknown name, reported with
		// code -1 and an empty item code.
		EgamePay.payResult = 0;
		caimi.buy("no such item");
		idle();
		assertEquals("购买失败|BillingItem为空|-1|", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void exitClosesOnlyWhenConfirmed() throws Exception {
		start(null);
		caimi.exit();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the confirmation without reaching nativeCloseApp.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(Natives.calls.isEmpty());

		caimi.exit();
		idle();
		// A second exit shows a new dialog; only its positive button reaches the native close.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[nativeCloseApp]", Natives.calls.toString());
	}

	@Test
	public void moreGamesAndStorePageOpenTheirAddresses() throws Exception {
		caimi game = start(null).get();
		caimi.showURL();
		idle();
		// The "MoreGame" event is sent with the running activity.
		assertSame(game, ReflectionHelpers.getStaticField(caimi.class, "activity"));
		assertEquals("http://m.publisher.example/hoono/appstore/caimi-appkey/default",
				shadowOf(game).getNextStartedActivity().getDataString());
		// showURL and onrun each start one activity, read back in that order as the next started
		// intents.
		game.onrun(game);
		assertEquals("http://store.example/appstore/APP_ID/CTAI_OFFICIAL",
				shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void closeDialogDismissesTheDialogShown() throws Exception {
		caimi game = start(null).get();
		caimi.showAlartDialog("提示内容");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is already showing before any idle; only the dismissal needs the main looper
		// to run.
		assertTrue(dialog.isShowing());
		game.closeDialog();
		idle();
		assertFalse(dialog.isShowing());
	}
}
