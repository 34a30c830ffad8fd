/*
 * Drives Home's options menu and its update broadcast: the Update screen and the alarm interval,
 * minimize and back, the two notification toggles, refresh, exit and logout. Each test checks the
 * preferences, the alarm and the rows left behind.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.facebook.Session;
import com.zennorel.facebookstalker.db.DatabaseManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {
	static void select(Home home, int id) {
		// Takes the item from the menu Robolectric recorded and calls onOptionsItemSelected
		// directly, as a tap would.
		MenuItem item = shadowOf(home).getOptionsMenu().findItem(id);
		home.onOptionsItemSelected(item);
	}

	static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	static void broadcastUpdate() {
		// This is the action Home listens on to redraw rows from the stored lists; idling the main
		// looper delivers it before the next assert.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zennorel.updatelist"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateScreenSavesTheIntervalAndTheAlarmRestartsWithIt() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		select(home, R.id.update);
		Intent update = shadowOf(home).getNextStartedActivity();
		// The Update screen is built from the intent Home started, so its result can be fed back
		// to Home below.
		Update screen = Robolectric.buildActivity(Update.class, update).setup().get();
		((RadioGroup) screen.findViewById(R.id.radiogroup)).check(R.id.updatebutton8);
		screen.findViewById(R.id.okButton).performClick();
		assertTrue(screen.isFinishing());
		// updatebutton8 stores 3600, a count of seconds.
		assertEquals("3600", prefs().getString("Interval", ""));
		shadowOf(home).receiveResult(update, Activity.RESULT_OK, null);
		// On an OK result Home reschedules the alarm: 3600 seconds times 1000 gives 3600000 ms.
		assertEquals(3600000, shadowOf(alarms()).getNextScheduledAlarm().getIntervalMs());
		// Nothing picked: the stored value stays.
		screen = Robolectric.buildActivity(Update.class, update).setup().get();
		screen.findViewById(R.id.okButton).performClick();
		assertEquals("3600", prefs().getString("Interval", ""));
	}

	@Test
	public void minimizeAndBackStopRowUpdatesUntilHomeResumes() {
		track(new String[] {"Offline"}, new String[] {""}, row("200001", "Alice Adams"));
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		select(home, R.id.minimize);
		// Minimize sends the user to the launcher through a CATEGORY_HOME intent.
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Marks Alice online in the stored list, then broadcasts while minimized: the row must
		// keep its empty last-seen text.
		prefs().edit().putString("Online", "[\"Online\"]").commit();
		broadcastUpdate();
		assertEquals("", home.listItems.get(0).getLast_Seen());
		// Pausing and resuming turns updates back on, and the same broadcast now writes Online
		// into the row.
		controller.pause().resume();
		broadcastUpdate();
		assertEquals("  Online ", home.listItems.get(0).getLast_Seen());
		home.onBackPressed();
		// Back stores Query as JSON 0 and also leaves for the launcher.
		assertEquals("\"0\"", prefs().getString("Query", ""));
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void notificationItemsToggleTheirSettingsAndRefreshRestartsTracking() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		MenuItem enable = shadowOf(home).getOptionsMenu().findItem(R.id.enablenotification);
		MenuItem offline = shadowOf(home).getOptionsMenu().findItem(R.id.offlinenotification);
		assertTrue(enable.isChecked());
		assertFalse(offline.isChecked());
		home.onOptionsItemSelected(enable);
		// The toggles write plain 0 and 1, while exit writes JSON-quoted values.
		assertEquals("0", prefs().getString("EnableNotification", ""));
		assertTrue(ShadowToast.showedToast("Both Online and Offline Notification Disabled!"));
		home.onOptionsItemSelected(enable);
		assertEquals("1", prefs().getString("EnableNotification", ""));
		home.onOptionsItemSelected(offline);
		assertTrue(offline.isChecked());
		assertEquals("1", prefs().getString("OfflineNotification", ""));
		select(home, R.id.notification_sound);
		assertTrue(ShadowToast.showedToast("Long Press on friend's name to set Personalized Notification Sound for that friend"));
		// With no Interval stored, refresh reschedules at the 45-second default.
		select(home, R.id.refresh);
		assertTrue(ShadowToast.showedToast("Tracking Restarted!"));
		assertEquals(45000, shadowOf(alarms()).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void exitStopsTrackingResetsSettingsAndFinishes() {
		track(new String[] {"Offline"}, new String[] {""}, row("200001", "Alice Adams"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		select(home, R.id.StopService);
		// Exit cancels the alarm and resets Query, both notification settings and the previous
		// online list.
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals("\"0\"", prefs().getString("Query", ""));
		assertEquals("\"1\"", prefs().getString("EnableNotification", ""));
		assertEquals("\"0\"", prefs().getString("OfflineNotification", ""));
		assertEquals(new ArrayList<String>(), stored("Prev_OnlineUsers"));
		assertTrue(home.isFinishing());
		// Even with Query set to 1 and Alice marked online, a broadcast after exit no longer
		// changes the row.
		prefs().edit().putString("Query", "\"1\"").putString("Online", "[\"Online\"]").commit();
		broadcastUpdate();
		assertEquals("", home.listItems.get(0).getLast_Seen());
	}

	@Test
	public void logoutClosesTheSessionAndClearsEverything() throws Exception {
		track(new String[] {"Online"}, new String[] {""}, row("200001", "Alice Adams"));
		Home home = signedInHome();
		// A non-default interval is set first, so the reset to 45 below is visible.
		prefs().edit().putString("Interval", "600").commit();
		select(home, R.id.logout);
		assertFalse(Session.getActiveSession().isOpened());
		// Logout also empties the SDK's token cache, which Start.signIn fills for a returning
		// user.
		assertNull(new com.facebook.SharedPreferencesTokenCachingStrategy(home).load().getString("com.facebook.TokenCachingStrategy.Token"));
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		// The database and both stored lists are emptied, and Interval returns to the JSON default
		// 45.
		assertTrue(DatabaseManager.getInstance(home).getAllRowItems().isEmpty());
		assertEquals(new ArrayList<String>(), stored("Online"));
		assertEquals(new ArrayList<String>(), stored("LastSeen"));
		assertEquals("\"45\"", prefs().getString("Interval", ""));
		assertTrue(home.isFinishing());
	}
}
