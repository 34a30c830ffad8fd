/*
 * Checks the User screen and Home's menu links. userTable builds User from an intent and returns
 * its table, whose rows come from the logs that polls recorded on a row. The main test records
 * online and offline times for Bob over three polls, then opens his screen by tapping his Home
 * row. The second test picks each menu item and checks the screen or link it starts.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennorel.facebookstalker.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
	static TableLayout userTable(Intent intent) {
		return (TableLayout) Robolectric.buildActivity(User.class, intent).setup().get().findViewById(R.id.table);
	}

	@Test
	public void tappedRowOpensTheLogsItsPollsRecorded() throws Exception {
		track(new String[0], new String[0], row("200001", "Alice Adams"), row("200002", "Bob Brown"));
		Home home = signedInHome();
		// Alice is offline and Bob active; only Alice and Bob are tracked.
		presence("offline", "active", "offline");
		PollTest.poll();
		// Online logs but no offline log yet: an empty table.
		assertEquals(0, userTable(new Intent().putExtra("Position", 1)).getChildCount());
		// A position with no stored row: no logs.
		assertEquals(0, userTable(new Intent().putExtra("Position", 2)).getChildCount());
		// Bob going offline records his first offline time.
		presence("offline", "offline", "offline");
		PollTest.poll();
		// Bob coming online again gives a second online time, comma-joined with the first.
		presence("offline", "active", "offline");
		PollTest.poll();
		// Home's receiver saved the rows after each poll; the logs stay.
		RowItem bob = DatabaseManager.getInstance(home).getAllRowItems().get(1);
		assertEquals(2, bob.getOnline().split(",").length);
		assertEquals(1, bob.getOffline().split(",").length);
		ListView list = (ListView) home.findViewById(R.id.selection_list);
		// Tapping position 1, Bob's row, starts User for his logs.
		list.performItemClick(list, 1, 0);
		Intent user = shadowOf(home).getNextStartedActivity();
		assertEquals(User.class.getName(), user.getComponent().getClassName());
		TableLayout table = userTable(user);
		// There is one table row even though two online times exist: each online time is paired
		// with an offline one, and the second online time has none yet.
		assertEquals(1, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		// The first online time sits in column 0 and the offline time in column 1.
		assertEquals(bob.getOnline().split(",")[0], ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(bob.getOffline(), ((TextView) row.getChildAt(1)).getText().toString());
		// Alice was never online, so her online log stays null.
		assertNull(DatabaseManager.getInstance(home).getAllRowItems().get(0).getOnline());
	}

	@Test
	public void aboutAndLinkItemsOpenTheirScreens() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		MenuTest.select(home, R.id.aboutapp);
		Intent about = shadowOf(home).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		About screen = Robolectric.buildActivity(About.class, about).setup().get();
		assertEquals(screen.getString(R.string.about), ((TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		MenuTest.select(home, R.id.writereview);
		// Each link item starts a view of its store page or site.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zennorel.facebookstalker"), shadowOf(home).getNextStartedActivity().getData());
		MenuTest.select(home, R.id.adfree);
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zennorel.pro"), shadowOf(home).getNextStartedActivity().getData());
		MenuTest.select(home, R.id.openfb);
		Intent facebook = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals(Uri.parse("https://www.facebook.com/"), facebook.getData());
	}
}
