package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTest {
	static RowItem logged(String id, String online, String offline) {
		return new RowItem(Long.parseLong(id), "", R.drawable.offline, id, "", R.drawable.delet, id, online, offline, null, false);
	}

	static TableLayout userTable(Intent intent) {
		return (TableLayout) Robolectric.buildActivity(User.class, intent).setup().get().findViewById(R.id.table);
	}

	@Test
	public void tappedRowOpensItsLogsSideBySide() {
		track(new String[] {"Offline", "Offline"}, new String[] {"", ""}, logged("1", null, null), logged("2", "on 1,on 2,on 3", "off 1,off 2"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.selection_list);
		list.performItemClick(list, 1, 0);
		Intent user = shadowOf(home).getNextStartedActivity();
		assertEquals(User.class.getName(), user.getComponent().getClassName());
		TableLayout table = userTable(user);
		assertEquals(2, table.getChildCount());
		TableRow second = (TableRow) table.getChildAt(1);
		assertEquals("on 2", ((TextView) second.getChildAt(0)).getText().toString());
		assertEquals("off 2", ((TextView) second.getChildAt(1)).getText().toString());
		// No online log: an empty table.
		assertEquals(0, userTable(new Intent().putExtra("Position", 0)).getChildCount());
	}

	@Test
	public void onlineLogsWithoutOfflineLogsGiveAnEmptyTable() {
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addRowItem(logged("1", "on 1", null));
		assertEquals(0, userTable(new Intent().putExtra("Position", 0)).getChildCount());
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
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zennorel.facebookstalker"), shadowOf(home).getNextStartedActivity().getData());
		MenuTest.select(home, R.id.adfree);
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zennorel.pro"), shadowOf(home).getNextStartedActivity().getData());
		MenuTest.select(home, R.id.openfb);
		Intent facebook = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals(Uri.parse("https://www.facebook.com/"), facebook.getData());
	}
}
