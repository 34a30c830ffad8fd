/*
 * Launches Home on an empty database and checks the welcome text, the repeating alarm Home
 * schedules, the toast and the SetAlarm flag it stores.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
	@Test
	public void launchOnEmptyDatabaseShowsWelcomeAndStartsTracking() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals("No friends are being tracked.\n Add one by clicking on Green button.",
				((TextView) home.findViewById(R.id.welcome)).getText().toString());
		ScheduledAlarm alarm = shadowOf(MenuTest.alarms()).getNextScheduledAlarm();
		// No Interval is stored in this test, so 45000 ms is the 45-second default.
		assertEquals(45000, alarm.getIntervalMs());
		assertTrue(ShadowToast.showedToast("Tracking online friends!"));
		// The flag is stored in JSON form, hence the quotes around Y.
		assertEquals("\"Y\"", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("SetAlarm", ""));
	}
}
