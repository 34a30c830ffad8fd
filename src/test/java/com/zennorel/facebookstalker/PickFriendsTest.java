/*
 * Drives the friend-picking flow under Robolectric. Home's pick button starts FriendPicker, and
 * the picker is built from that very intent. Stars are tapped on adapter rows, and the picker's
 * result is handed back to Home by hand with receiveResult. The tests then check Home's rows, the
 * welcome text and what was stored, that search narrows the list, and that a missing friend list
 * gives an error toast. shown and tapStar both work through the list's adapter, so they see the
 * filtered items and the star listeners the adapter sets.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.facebookstalker.db.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PickFriendsTest extends AppTest {
	/** The names FriendPicker's list shows, in order. */
	static List<String> shown(FriendPicker picker) {
		// Reads through the adapter rather than the visible children, so every item counts,
		// including rows not laid out, and a search filter shows in the result.
		ListView list = (ListView) picker.findViewById(R.id.friendlist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Friend) list.getAdapter().getItem(i)).getName());
		return names;
	}

	static void tapStar(FriendPicker picker, int position) {
		ListView list = (ListView) picker.findViewById(R.id.friendlist);
		// With a null convertView the adapter builds a fresh row, so the click runs the star
		// listener it attaches for that position without the row being on screen.
		list.getAdapter().getView(position, null, list).findViewById(R.id.star).performClick();
	}

	@Test
	public void picksAreAddedAsRowsOnce() throws Exception {
		Home home = signedInHome();
		home.findViewById(R.id.pickFriendsButton).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		// setup() takes the picker through create, start and resume, so its list is filled before
		// it is read.
		FriendPicker picker = Robolectric.buildActivity(FriendPicker.class, pick).setup().get();
		assertEquals(Arrays.asList("Alice Adams", "Bob Brown", "Carol Chen"), shown(picker));
		// Carol is starred once, then Bob twice: the expected result of only Carol shows that a
		// second tap on a star undoes the first.
		tapStar(picker, 2);
		tapStar(picker, 1);
		tapStar(picker, 1);
		picker.findViewById(R.id.done).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("Carol Chen", home.listItems.get(0).getName());
		assertEquals(1, home.listItems.size());
		// Once a row exists, the welcome text is expected to be empty.
		assertEquals("", ((TextView) home.findViewById(R.id.welcome)).getText().toString());
		assertEquals("200003", DatabaseManager.getInstance(home).getAllRowItems().get(0).getID());
		// The new row gets one entry in each stored list: "Offline" and an empty last-seen.
		assertEquals(Arrays.asList("Offline"), stored("Online"));
		assertEquals(Arrays.asList(""), stored("LastSeen"));

		// Carol again, and back from a second pick: nothing more is added.
		home.findViewById(R.id.pickFriendsButton).performClick();
		// The first pick intent is reused; Robolectric does not deliver results by itself, so each
		// round ends with receiveResult for it.
		picker = Robolectric.buildActivity(FriendPicker.class, pick).setup().get();
		// Starring a friend who is already a row must not add a second row.
		tapStar(picker, 2);
		picker.findViewById(R.id.done).performClick();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, null);
		home.findViewById(R.id.pickFriendsButton).performClick();
		picker = Robolectric.buildActivity(FriendPicker.class, pick).setup().get();
		// Alice is starred, but the picker is left with back, so Home gets RESULT_CANCELED and
		// adds nothing.
		tapStar(picker, 0);
		picker.onBackPressed();
		shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(1, home.listItems.size());
		assertEquals(1, stored("Online").size());
	}

	@Test
	public void pickerShowsPhotosAndSearchFiltersByNamePrefixIgnoringCase() throws Exception {
		Home home = signedInHome();
		home.findViewById(R.id.pickFriendsButton).performClick();
		FriendPicker picker = Robolectric.buildActivity(FriendPicker.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.friendlist);
		// Photos arrive after the list shows, so the test waits for the first friend's photo
		// instead of reading it at once.
		assertTrue(Start.waitFor(() -> ((Friend) list.getAdapter().getItem(0)).getPhoto() != null));
		TextView search = (TextView) picker.findViewById(R.id.inputSearch);
		// "bo" matches the start of "Bob Brown" even though its case differs.
		search.setText("bo");
		assertEquals(Arrays.asList("Bob Brown"), shown(picker));
		search.setText("");
		assertEquals(Arrays.asList("Alice Adams", "Bob Brown", "Carol Chen"), shown(picker));
	}

	@Test
	public void pickingBeforeTheFriendListIsFetchedShowsTheError() throws Exception {
		Home home = signedInHome();
		// With friends null, the pick button is expected to show this exact toast text.
		home.friends = null;
		home.findViewById(R.id.pickFriendsButton).performClick();
		assertTrue(ShadowToast.showedToast("Error in fetching the friend list! Try after sometime"));
	}
}
