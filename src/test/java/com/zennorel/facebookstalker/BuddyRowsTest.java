/*
 * Checks how Home's adapter draws a tracked buddy row, and that Compo treats equal names as equal.
 * It also checks that the delete button asks first and then removes the buddy from the list, the
 * database and the stored lists.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.facebookstalker.db.DatabaseManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

public class BuddyRowsTest extends AppTest {
	static View rowView(Home home, int position) {
		// A null convertView makes each call inflate a fresh row, so a later call shows the row's
		// state at that time.
		return home.adapter.getView(position, null, (ListView) home.findViewById(R.id.selection_list));
	}

	/** The drawable resource an ImageView in view shows, 0 for a bitmap. */
	static int imageOf(View view, int id) {
		return ReflectionHelpers.getField(view.findViewById(id), "mResource");
	}

	@Test
	public void rowShowsThePhotoOnceLoadedAndThePlaceholderUntilThen() throws Exception {
		StandInServer.start();
		// The two string arrays give each row its stored Online and LastSeen entry, matched by
		// position.
		track(new String[] {"Offline", "Offline"}, new String[] {"", ""}, row("200001", "Alice Adams"), row("999", "Unknown"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Binding both rows starts their photo loads.
		rowView(home, 0);
		rowView(home, 1);
		// An empty Home.tasks means the unknown id's load has finished too, so the placeholder
		// check below does not race it.
		assertTrue(Start.waitFor(() -> home.listItems.get(0).getPhoto() != null && Home.tasks.isEmpty()));
		View view = rowView(home, 0);
		// assertSame proves the row shows the very bitmap object the load stored.
		assertSame(home.listItems.get(0).getPhoto(), ((BitmapDrawable) ((ImageView) view.findViewById(R.id.photo)).getDrawable()).getBitmap());
		assertEquals("Alice Adams", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals(R.drawable.offline, imageOf(view, R.id.online_status));
		assertEquals(R.drawable.delet, imageOf(view, R.id.delete));
		// The stand-in has no picture for an unknown id: the placeholder stays.
		assertEquals(R.drawable.generic_profile_man, imageOf(rowView(home, 1), R.id.photo));
	}

	@Test
	public void rowsWithTheSameNameSortAsEqual() {
		// The two rows differ in id, so only the name decides the order.
		assertEquals(0, new Compo().compare(row("200001", "Bob Brown"), row("200002", "Bob Brown")));
	}

	@Test
	public void deleteAsksAndYesRemovesTheBuddyEverywhereWhileNoKeepsIt() {
		track(new String[] {"Online", "Offline"}, new String[] {"", "Last seen : x"}, row("200001", "Alice Adams"), row("200002", "Bob Brown"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Clicking delete on Alice's row opens the confirmation dialog.
		rowView(home, 0).findViewById(R.id.delete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete buddy", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs any work the button posted before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, DatabaseManager.getInstance(home).getAllRowItems().size());
		assertEquals(2, home.listItems.size());

		rowView(home, 0).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bob Brown", home.listItems.get(0).getName());
		assertEquals(1, home.listItems.size());
		assertEquals("Bob Brown", DatabaseManager.getInstance(home).getAllRowItems().get(0).getName());
		// Alice's entries at index 0 are dropped from both stored lists, which stay aligned with
		// the remaining rows: Online goes from Online, Offline to Offline.
		assertEquals(Arrays.asList("Offline"), stored("Online"));
		assertEquals(Arrays.asList("Last seen : x"), stored("LastSeen"));
	}
}
