package com.zennorel.facebookstalker;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.google.gson.Gson;
import com.zennorel.facebookstalker.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Robolectric keeps the app's statics between tests: each test starts without them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void resetStatics() {
		ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		Home.tasks.clear();
		FriendPicker.tasks.clear();
	}

	static final String SAMPLE = System.getProperty("standin.data");

	/** The sample data the stand-in starts with; a test that changes presence gets it back. */
	@After
	public void restoreSample() {
		System.setProperty("standin.data", SAMPLE);
	}

	/** Points the stand-in at data where Alice, Bob and Carol have these presences. */
	static void presence(String alice, String bob, String carol) throws IOException {
		File data = File.createTempFile("friends", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), String.format("{\"me\": {\"id\": \"100001\", \"name\": \"Sam Tester\"}, \"friends\": ["
				+ "{\"id\": \"200001\", \"name\": \"Alice Adams\", \"online_presence\": \"%s\"},"
				+ "{\"id\": \"200002\", \"name\": \"Bob Brown\", \"online_presence\": \"%s\"},"
				+ "{\"id\": \"200003\", \"name\": \"Carol Chen\", \"online_presence\": \"%s\"}]}", alice, bob, carol).getBytes());
		System.setProperty("standin.data", data.getPath());
	}

	/** Home, opened by a returning user, once its friend list and own id are fetched. */
	static Home signedInHome() throws Exception {
		StandInServer.start();
		Start.signIn(Start.PERMISSIONS);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertTrue(Start.waitFor(() -> home.friends != null && !home.myID.isEmpty()));
		return home;
	}

	/** Tracks these rows as Home does when they are picked: database and the stored lists. */
	static void track(String[] online, String[] lastSeen, RowItem... rows) {
		for (RowItem row : rows)
			DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addRowItem(row);
		prefs().edit().putString("Online", new Gson().toJson(online)).putString("LastSeen", new Gson().toJson(lastSeen)).commit();
	}

	static RowItem row(String id, String name) {
		return new RowItem(Long.parseLong(id), "https://graph.facebook.com/" + id + "/picture?width=56&height=56",
				R.drawable.offline, name, "", R.drawable.delet, id, null, null, null, false);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static List<String> stored(String key) {
		return Arrays.asList(new Gson().fromJson(prefs().getString(key, "[]"), String[].class));
	}
}
