/*
 * Round-trips RowItem rows through DatabaseManager on the Robolectric application's database:
 * adding, appending logs, a whole-row update, a single delete and deleteAll.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennorel.facebookstalker.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseManagerTest extends AppTest {
	@Test
	public void rowsRoundTripThroughOrmLite() {
		DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		RowItem alice = new RowItem(200001, "url", R.drawable.offline, "Alice", "", R.drawable.delet, "200001", null, null, null, false);
		db.addRowItem(alice);
		// Each addLog appends to the online column, so the two calls give 1,2.
		db.addLog(alice, "online", "1");
		db.addLog(alice, "online", "2");
		db.addRowItem(new RowItem(200002, "url", R.drawable.offline, "Bob", "", R.drawable.delet, "200002", null, null, null, false));
		alice.setUri("content://sound");
		alice.setCrush(true);
		db.updateRowItem(alice);
		// The test expects Alice, added first, at index 0.
		RowItem stored = db.getAllRowItems().get(0);
		assertEquals("content://sound", stored.getUri());
		assertTrue(stored.isCrush());
		// The whole-row update from a copy without logs keeps them.
		assertEquals("1,2", stored.getOnline());
		// Deleting the copy read back from the database still removes Alice, which leaves Bob as
		// the only row.
		db.deleteRowItem(stored);
		assertEquals("Bob", db.getAllRowItems().get(0).getName());
		db.deleteAll();
		assertTrue(db.getAllRowItems().isEmpty());
	}
}
