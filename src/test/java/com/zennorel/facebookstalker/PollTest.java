/*
 * Runs MyService's presence poll under Robolectric and checks its effects. poll starts the service
 * and waits for the broadcast that each run ends with. posted collects the notification texts and
 * clears them, and the stored lists and Home's rows are read back afterwards. Preference changes
 * made between polls take effect on the next poll.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PollTest extends AppTest {
	/** Runs one poll of MyService and waits for its broadcast. */
	static void poll() throws Exception {
		// The count before the poll is the baseline: the poll's work does not end with
		// onStartCommand, so a broadcast beyond this count marks its end.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		service.onStartCommand(new Intent(), 0, 1);
		assertTrue(Start.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > sent));
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The texts of the notifications posted, cleared for the next poll. */
	static List<String> posted() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(notifications()).getAllNotifications())
			texts.add(shadowOf(n).getContentText().toString());
		// Cancelling means the next call sees only the next poll's notices.
		notifications().cancelAll();
		// Sorted because posting order is not asserted, so lists compare as, for example, Alice
		// before Bob.
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void alarmBroadcastStartsTheService() throws Exception {
		// Building Home schedules the polling alarm that the next line fires.
		Robolectric.buildActivity(Home.class).setup();
		shadowOf(MenuTest.alarms()).getNextScheduledAlarm().operation.send();
		// Idling the main looper delivers the alarm's broadcast, whose receiver starts the
		// service.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pollStoresPresenceNotifiesAndHomeUpdatesTheRows() throws Exception {
		RowItem bob = row("200002", "Bob Brown");
		bob.setUri("content://media/sound/7");
		// The stored lists are one longer than the rows: the poll trims them.
		track(new String[] {"Offline", "Offline", "Offline", "Offline"}, new String[] {"", "", "", "x"}, row("200001", "Alice Adams"), bob, row("200003", "Carol Chen"));
		Home home = signedInHome();
		// With no presence call, the data has Alice and Bob online and Carol not, as the
		// assertions below show.
		poll();
		// The four stored entries come back as three, one per row.
		assertEquals(Arrays.asList("Online", "Online", "Offline"), stored("Online"));
		// Alice, though online, still gets a "Last seen : " text, while Carol keeps her empty one.
		assertTrue(stored("LastSeen").get(0).startsWith("Last seen : "));
		assertEquals("", stored("LastSeen").get(2));
		assertEquals(Arrays.asList("200001", "200002"), stored("Prev_OnlineUsers"));
		// Notices are keyed by strToInt of the friend id, so a friend's new notice replaces the
		// old one.
		Notification bobs = shadowOf(notifications()).getNotification(MyService.strToInt("200002"));
		assertEquals("Bob Brown is online!", shadowOf(bobs).getContentText().toString());
		// The row's uri becomes the notice's sound.
		assertEquals(Uri.parse("content://media/sound/7"), bobs.sound);
		Intent tapped = shadowOf(bobs.contentIntent).getSavedIntents()[0];
		assertEquals(Uri.parse("http://www.facebook.com"), tapped.getData());
		assertEquals(Arrays.asList("Alice Adams is online!", "Bob Brown is online!"), posted());
		// Home's receiver shows the stored state on the rows.
		assertEquals("  Online ", home.listItems.get(0).getLast_Seen());
		assertEquals(R.drawable.online, home.listItems.get(1).getOnline_status());
		assertEquals(" Tracking ...", home.listItems.get(2).getLast_Seen());
		assertEquals(R.drawable.offline, home.listItems.get(2).getOnline_status());
	}

	@Test
	public void onlyNewlyOnlineFriendsAreNotifiedAndOfflineNoticesNeedBothSettings() throws Exception {
		track(new String[0], new String[0], row("200001", "Alice Adams"), row("200002", "Bob Brown"), row("200003", "Carol Chen"));
		signedInHome();
		poll();
		// Clears the first poll's notices so that only the second poll's are compared.
		posted();
		// Alice goes offline, Bob stays online and Carol comes online.
		presence("offline", "active", "active");
		poll();
		// Bob stays online: no second notice. Offline notices are off by default.
		assertEquals(Arrays.asList("Carol Chen is online!"), posted());
		// OfflineNotification "1" turns offline notices on; without it, Alice going offline gave
		// none.
		prefs().edit().putString("OfflineNotification", "1").commit();
		presence("offline", "offline", "active");
		poll();
		assertEquals(Arrays.asList("Bob Brown went offline!"), posted());
		// EnableNotification "0" silences everything: neither Alice coming online nor Carol going
		// offline is posted, yet presence is still stored.
		prefs().edit().putString("EnableNotification", "0").commit();
		presence("active", "offline", "offline");
		poll();
		assertEquals(new ArrayList<String>(), posted());
		assertEquals(Arrays.asList("Online", "Offline", "Offline"), stored("Online"));
	}

	@Test
	public void withoutNetworkEveryRowIsOffline() throws Exception {
		// Carol was added since the lists were stored, and Online is missing.
		track(new String[0], new String[] {"Last seen : a", ""}, row("200001", "Alice Adams"), row("200002", "Bob Brown"), row("200003", "Carol Chen"));
		// Prev_OnlineUsers is stored as a JSON array string; here it names Alice.
		prefs().edit().remove("Online").putString("Prev_OnlineUsers", "[\"200001\"]").commit();
		// A null active network means there is no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		poll();
		// Every row comes out Offline. The missing Online list is rebuilt with three entries,
		// LastSeen is padded with "" for Carol, and Prev_OnlineUsers is emptied.
		assertEquals(Arrays.asList("Offline", "Offline", "Offline"), stored("Online"));
		assertEquals(Arrays.asList("Last seen : a", "", ""), stored("LastSeen"));
		assertEquals(new ArrayList<String>(), stored("Prev_OnlineUsers"));
	}

	@Test
	public void strToIntKeepsTheSign() {
		assertEquals(-42, MyService.strToInt("-42"));
		assertEquals(200001, MyService.strToInt("200001"));
	}

	@Test
	public void binderHandsBoundClientsTheService() {
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// The binder returns the very service instance it came from.
		assertSame(service, ((MyService.MyBinder) service.onBind(new Intent())).getService());
		// A page opened from the service starts its own task.
		service.openWebURL("https://www.facebook.com/");
		// A service has no task of its own, so an activity started from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((shadowOf(service).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
