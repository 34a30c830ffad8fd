/*
 * Drives Home's Friend Settings context menu on tracked rows. One test picks a notification sound
 * through the system ringtone picker. The others mark a crush, which sends a request only when the
 * user's own id is known, and which reports a mutual crush by a toast and a notification.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zennorel.facebookstalker.db.DatabaseManager;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class LongPressTest extends AppTest {
	/** Long-presses the row as the framework does: Home fills "Friend Settings" for it. */
	static ContextMenu longPress(Home home, int position) {
		ListView list = (ListView) home.findViewById(R.id.selection_list);
		ContextMenu menu = new ContextMenuBuilder(home);
		// The position in the menu info picks the buddy; 0 is passed as the row id.
		home.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
		return menu;
	}

	@Test
	public void pickedNotificationSoundIsStoredOnTheRowAndACancelledPickChangesNothing() {
		track(new String[] {"Offline", "Offline"}, new String[] {"", ""}, row("200001", "Alice Adams"), row("200002", "Bob Brown"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// item1 on the second row opens the notification ringtone picker for Bob.
		home.onContextItemSelected(longPress(home, 1).findItem(R.id.item1));
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		// The same picker intent is answered twice: first cancelled, which must leave Bob's uri
		// null, then OK with a picked sound.
		shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertNull(DatabaseManager.getInstance(home).getAllRowItems().get(1).getUri());
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/sound/7")));
		assertEquals("content://media/sound/7", DatabaseManager.getInstance(home).getAllRowItems().get(1).getUri());
		// Alice's row at index 0 is untouched, so the sound is stored for each buddy separately.
		assertNull(DatabaseManager.getInstance(home).getAllRowItems().get(0).getUri());
	}

	@Test
	public void mutualCrushIsAnnouncedAndAOneSidedOneIsNot() throws Exception {
		track(new String[] {"Offline", "Offline"}, new String[] {"", ""}, row("200001", "Alice Adams"), row("200002", "Bob Brown"));
		// signedInHome waits until Home knows the own id 100001, which the crush request needs.
		Home home = signedInHome();
		// Alice has already put the user on her crush list, from her own app.
		new URL("https://crushlist.example/?user=200001&friend=100001&add=1").openStream().close();
		ContextMenu menu = longPress(home, 0);
		// item2 is the crush check mark, unchecked while the row's crush flag is false.
		assertFalse(menu.findItem(R.id.item2).isChecked());
		home.onContextItemSelected(menu.findItem(R.id.item2));
		// The crush request runs in the background, so the test runs the looper until its toast
		// appears.
		assertTrue(Start.waitFor(() -> ShadowToast.showedToast("Congratulations!, You are already in Alice's Crush List!")));
		NotificationManager notifications = PollTest.notifications();
		// The notification is posted with Alice's userID, 200001, as its id.
		assertEquals("You are already in Alice's Crush List!", shadowOf(shadowOf(notifications).getNotification(200001)).getContentText().toString());
		// A fresh menu reads the flag back from the row, so the check mark now stays.
		assertTrue(longPress(home, 0).findItem(R.id.item2).isChecked());

		home.onContextItemSelected(longPress(home, 1).findItem(R.id.item2));
		assertTrue(Start.waitFor(() -> Home.tasks.isEmpty()));
		// Bob has no entry naming the user, so his request adds no second notification.
		assertEquals(1, shadowOf(notifications).size());
		// Unchecking removes the user's own entry.
		home.onContextItemSelected(longPress(home, 1).findItem(R.id.item2));
		// The flag flips back at once, before the background request ends.
		assertFalse(home.listItems.get(1).isCrush());
		assertTrue(Start.waitFor(() -> Home.tasks.isEmpty()));
	}

	@Test
	public void withoutOwnIdNoCrushRequestIsSent() throws Exception {
		StandInServer.start();
		track(new String[] {"Offline"}, new String[] {""}, row("200001", "Alice Adams"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Without signedInHome, Home has no own id: the row's flag is still set, but nothing
		// enters Home.tasks, so no request was started.
		home.onContextItemSelected(longPress(home, 0).findItem(R.id.item2));
		assertTrue(home.listItems.get(0).isCrush());
		assertTrue(Home.tasks.isEmpty());
	}
}
