/*
 * Robolectric tests for APORate, which stores a rating time in the "valteren-lib" preferences,
 * opens store or web pages for rating and app lists, and shows a rate dialog. setUp gives each
 * test a fresh activity and APORate. The tests check results through three places: the
 * preferences, the next started intent and the latest dialog. isRated holds only within thirty
 * days after RateTime. askForRateAfterTimes counts calls in CallTimes, shows the dialog on the
 * call after the limit, and then resets the count to zero.
 */
package com.valteren.valteren_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class APORateTest {
	/**
	 * Milliseconds in one day, used to place RateTime just inside or just outside the thirty-day
	 * window.
	 */
	private static final long DAY = 86400000L;
	private Activity activity;
	private APORate rate;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		rate = new APORate(activity);
		// This is the same preference file APORate reads, so tests can seed or inspect RateTime,
		// IsRated and CallTimes directly.
		prefs = activity.getSharedPreferences("valteren-lib", Context.MODE_PRIVATE);
	}

	private String nextUrl() {
		// Removes the next started intent from the shadow's queue, so each call returns a newer
		// launch than the previous call.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(int which) {
		dialog().getButton(which).performClick();
		// Button clicks post work to the main looper, and idling it runs that work so the
		// resulting intent or dismissal can be observed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void isRatedOnlyWithinThirtyDays() {
		assertFalse(rate.isRated());
		// A one-minute margin on each side keeps both assertions stable despite the time that
		// passes between putLong and isRated.
		prefs.edit().putLong("RateTime", System.currentTimeMillis() - 30 * DAY + 60000).commit();
		assertTrue(rate.isRated());
		prefs.edit().putLong("RateTime", System.currentTimeMillis() - 30 * DAY - 60000).commit();
		assertFalse(rate.isRated());
	}

	@Test
	public void ratedFlagWithoutTimeStartsTheWindow() {
		// With IsRated set and no RateTime, isRated returns true and writes the current time as
		// RateTime, which the next line checks to within a minute.
		prefs.edit().putBoolean("IsRated", true).commit();
		assertTrue(rate.isRated());
		assertTrue(prefs.getLong("RateTime", 0) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void openRateViewStoresTheTimeAndOpensThisApp() {
		rate.openRateView();
		assertEquals("market://details?id=" + activity.getPackageName(), nextUrl());
		assertTrue(rate.isRated());
	}

	@Test
	public void openAppViewOpensTheGivenAppOnly() {
		rate.openAppView("com.other.game");
		assertEquals("market://details?id=com.other.game", nextUrl());
		// Unlike openRateView and openAppListView, openAppView leaves RateTime unset.
		assertFalse(rate.isRated());
	}

	@Test
	public void openAppListViewStoresTheTimeAndOpensThePublisher() {
		rate.openAppListView();
		assertEquals("market://search?q=pub:Sample-Studio", nextUrl());
		assertTrue(rate.isRated());
	}

	@Test
	public void webPagesWhenNoStoreAppHandlesMarketLinks() {
		// startActivity now fails for intents with no matching activity, so a market link has no
		// handler and APORate switches to web URLs, which the browser filter below accepts.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("com.browser", "com.browser.Web");
		IntentFilter web = new IntentFilter("android.intent.action.VIEW");
		web.addDataScheme("http");
		web.addDataScheme("https");
		web.addCategory("android.intent.category.DEFAULT");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		rate.openRateView();
		assertEquals("http://games-portal.example/interface/game/detail/?id=" + activity.getPackageName()
				+ "&sdkver=10&lang=en", nextUrl());
		rate.openAppListView();
		assertEquals("https://play.google.com/store/apps/developer?id=Demo+Developer", nextUrl());
	}

	@Test
	public void rateDialogCannotBeCancelledAndRateOpensTheStore() {
		rate.showRateDialog("Please rate us");
		AlertDialog d = dialog();
		assertEquals("Hey Body!", shadowOf(d).getTitle());
		assertEquals("Please rate us", shadowOf(d).getMessage());
		// The dialog stays open after a back press, so it is built non-cancelable.
		d.onBackPressed();
		assertTrue(d.isShowing());
		assertEquals("Rate ?", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(), nextUrl());
		assertTrue(rate.isRated());
	}

	@Test
	public void oneCharacterMessageKeepsTheTextAndLaterCloses() {
		// With a one-character argument, the dialog shows its default message instead of the
		// argument.
		rate.showRateDialog("x");
		assertEquals("Thanks for choosing our piano game, and we wish you have fun with it",
				shadowOf(dialog()).getMessage());
		assertEquals("Remind Me Later", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		// A null result shows that Remind Me Later started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseTextsWhereTheLanguageIsChinese() {
		rate.showRateDialog();
		AlertDialog d = dialog();
		assertEquals("邀请评价", shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("非常感谢您支持我们的游戏"));
		assertEquals("评价", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("稍后提示", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void dialogAfterCountedCallsThenCountStartsAgain() {
		for (int round = 1; round <= 2; round++) {
			for (int call = 1; call <= 2; call++) {
				rate.askForRateAfterTimes(2);
				assertEquals(call, prefs.getInt("CallTimes", -1));
			}
			// ShadowDialog keeps every dialog shown during the test. For example, in round 2 the
			// size is 1 after two calls, and the third call raises it to 2 and resets CallTimes to
			// 0.
			assertEquals(round - 1, ShadowDialog.getShownDialogs().size());
			rate.askForRateAfterTimes(2);
			assertEquals(round, ShadowDialog.getShownDialogs().size());
			assertEquals(0, prefs.getInt("CallTimes", -1));
		}
	}
}
