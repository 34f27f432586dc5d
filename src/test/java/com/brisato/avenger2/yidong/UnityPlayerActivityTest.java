/*
 * Robolectric tests that run UnityPlayerActivity and check what it hands to the engine, the
 * analytics agent and billing. The UnityPlayer class used here writes each engine call to the log
 * under the tag "Unity", so engine() reads that log as the list of calls, after first running
 * whatever is queued on the main looper. launch() clears the log once startup is done, so a test
 * compares only the calls it causes. MobclickAgent and GameInterface are replaced by Mockito
 * static mocks inside try blocks, which close them before the test ends. Input events get a source
 * through from() before dispatch, since gamepad and joystick events are handled apart from the
 * rest.
 */
package com.brisato.avenger2.yidong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	/** What reached the engine stand-in, which logs each call under the tag "Unity". */
	private static List<String> engine() {
		// Runs queued main-thread work first, so answers that billing posts after a call returns
		// are in the log before it is read; the log is not cleared here, so each call returns
		// everything since the last ShadowLog.clear().
		shadowOf(Looper.getMainLooper()).idle();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			calls.add(item.msg);
		}
		return calls;
	}

	private static UnityPlayerActivity launch() {
		// setup() takes the activity through create, start and resume until it is visible.
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the startup calls, such as the music setting, so later lists start empty.
		ShadowLog.clear();
		return activity;
	}

	/**
	 * The source set here is what isFromSource checks, so a gamepad or joystick tag decides
	 * whether the controller service keeps the event; the same event is returned for use inline.
	 */
	private static <T extends InputEvent> T from(int source, T event) {
		event.setSource(source);
		return event;
	}

	@Test
	public void launchShowsThePlayerFullScreenAndTellsItTheRingerMode() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Robolectric starts with the normal ringer mode, so music is reported as on.
		assertTrue(engine().contains("HeGame.onMusicEnable(true)"));

		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A fresh launch after the device goes silent reports music off; contains is used because
		// the log still holds the first launch's calls.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		assertTrue(engine().contains("HeGame.onMusicEnable(false)"));
	}

	@Test
	public void purchaseSendsThePayEventBillsTheProductAndReportsTheAnswer() {
		// CALLS_REAL_METHODS keeps the agent working while Mockito records each event for verify.
		try (MockedStatic<MobclickAgent> umeng = mockStatic(MobclickAgent.class, CALLS_REAL_METHODS)) {
			UnityPlayerActivity activity = launch();
			// Outside the billing mock, GameInterface answers every payment as failed on a later
			// looper pass, which engine() runs, so "life" sends pay_02 and ends in the fail
			// handler.
			activity.Purchase("life");
			umeng.verify(() -> MobclickAgent.onEvent(activity, "pay_02"));
			assertEquals(List.of("StoreEventHandler.PurchaseFailHandler()"), engine());

			// From here payments stay in flight until the test answers them.
			try (MockedStatic<GameInterface> billing = mockStatic(GameInterface.class)) {
				// A one-slot array because the answer lambda can capture only effectively final
				// locals; each doBilling call overwrites it, so onResult answers the latest
				// payment, and the mock never answers on its own.
				final GameInterface.IPayCallback[] pending = new GameInterface.IPayCallback[1];
				billing.when(() -> GameInterface.doBilling(any(), anyBoolean(), anyBoolean(), anyString(), any(), any()))
						.thenAnswer(call -> pending[0] = call.getArgument(5));
				activity.Purchase("coins");
				activity.Purchase("weapon");
				umeng.verify(() -> MobclickAgent.onEvent(activity, "pay_01"));
				// Asked while the coins payment is unanswered, "weapon" sends no pay_03.
				umeng.verify(() -> MobclickAgent.onEvent(activity, "pay_03"), never());
				pending[0].onResult(1, "001", null);
				activity.Purchase("coins");
				pending[0].onResult(3, "001", null);
				activity.Purchase("coins");
				pending[0].onResult(0, "001", null);
				// The log was not cleared after the check above, so the list opens with the fail
				// from "life"; the three answers with codes 1, 3 and 0 add only two entries, a
				// success naming the product and one fail.
				assertEquals(List.of("StoreEventHandler.PurchaseFailHandler()", "StoreEventHandler.PurchaseSuccessHandler(coins)",
						"StoreEventHandler.PurchaseFailHandler()"), engine());

				activity.Purchase("sword");
				// Once the last coins payment is answered, "sword" sends pay_00.
				umeng.verify(() -> MobclickAgent.onEvent(activity, "pay_00"));
				activity.Purchase("weapon");
				umeng.verify(() -> MobclickAgent.onEvent(activity, "pay_03"));
				// Six purchases inside this block lead to only four billing calls.
				billing.verify(() -> GameInterface.doBilling(any(), anyBoolean(), anyBoolean(), anyString(), any(), any()), times(4));
				// "weapon" is billed as index "003", with both flags true and a null cpParam.
				billing.verify(() -> GameInterface.doBilling(eq(activity), eq(true), eq(true), eq("003"), isNull(), any()));
			}
		}
	}

	@Test
	public void exitDialogTellsTheEngineTheAnswer() {
		UnityPlayerActivity activity = launch();
		// The latest dialog is the one exit() just showed, so each click answers the exit just
		// asked for.
		activity.exit();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("HeGame.GameExitYes()"), engine());
		activity.exit();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The log keeps the first answer, since nothing clears it between the two exits.
		assertEquals(List.of("HeGame.GameExitYes()", "HeGame.GameExitNo()"), engine());
	}

	@Test
	public void lifecycleReachesTheEngineUmengAndTheController() {
		try (MockedStatic<MobclickAgent> umeng = mockStatic(MobclickAgent.class, CALLS_REAL_METHODS)) {
			ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
			UnityPlayerActivity activity = controller.get();
			// setup() has already resumed the activity once, which is why the later check counts
			// two.
			umeng.verify(() -> MobclickAgent.onResume(activity));
			ShadowLog.clear();

			controller.pause();
			umeng.verify(() -> MobclickAgent.onPause(activity));
			KeyEvent pad = from(InputDevice.SOURCE_GAMEPAD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
			// Sent while paused, the gamepad press is not kept by the controller and shows in the
			// engine log between pause() and resume().
			activity.dispatchKeyEvent(pad);
			controller.resume();
			umeng.verify(() -> MobclickAgent.onResume(activity), times(2));
			Configuration landscape = new Configuration(activity.getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// Robolectric recreates the activity on a configuration change unless the activity
			// declares that it handles the change, so the same instance checked below shows the
			// activity passed the change on to the player itself.
			controller.configurationChange(landscape);
			controller.windowFocusChanged(false);
			assertEquals(List.of("pause()", "injectEvent(" + pad + ")", "resume()",
					"configurationChanged(" + activity.getResources().getConfiguration() + ")", "windowFocusChanged(false)"), engine());
			assertSame(activity, controller.get());

			controller.pause().stop().destroy();
			// contains is used because the pause logs before quit() and earlier entries stay.
			assertTrue(engine().contains("quit()"));
		}
	}

	@Test
	public void controllerInputIsTakenAndTheRestReachesTheEngine() {
		UnityPlayerActivity activity = launch();
		// Gamepad and joystick events return true and leave the log empty, because the controller
		// service takes them before the engine sees them.
		assertTrue(activity.dispatchKeyEvent(
				from(InputDevice.SOURCE_GAMEPAD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))));
		assertTrue(activity.dispatchGenericMotionEvent(
				from(InputDevice.SOURCE_JOYSTICK, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0))));
		assertEquals(List.of(), engine());

		KeyEvent down = from(InputDevice.SOURCE_KEYBOARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		KeyEvent up = from(InputDevice.SOURCE_KEYBOARD, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// This constructor builds an ACTION_MULTIPLE event carrying the text "ab"; it is
		// dispatched without from() and still reaches the engine.
		KeyEvent multiple = new KeyEvent(0, "ab", KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
		MotionEvent touch = from(InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		MotionEvent mouse = from(InputDevice.SOURCE_MOUSE, MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		activity.dispatchKeyEvent(multiple);
		activity.dispatchTouchEvent(touch);
		activity.dispatchGenericMotionEvent(mouse);
		// Each kind comes in through its own dispatch method and reaches the engine once, in
		// dispatch order.
		assertEquals(List.of("injectEvent(" + down + ")", "injectEvent(" + up + ")", "injectEvent(" + multiple + ")",
				"injectEvent(" + touch + ")", "injectEvent(" + mouse + ")"), engine());
	}
}
