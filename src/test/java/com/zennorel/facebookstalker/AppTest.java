package com.zennorel.facebookstalker;

import com.facebook.Session;
import com.zennorel.facebookstalker.db.DatabaseManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps the app's statics between tests: each test starts without them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void resetStatics() {
		ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		Session.setActiveSession(null);
		Home.tasks.clear();
		FriendPicker.tasks.clear();
	}
}
