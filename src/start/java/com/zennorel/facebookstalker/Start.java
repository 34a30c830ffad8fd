// The start: launches Home under Robolectric through the manifest's launcher intent, against the
// stand-in Facebook server in stubs/, and prints what the screen shows. It starts as a returning
// user (a cached token); with -Dstart.newuser=true as a new user.
package com.zennorel.facebookstalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
	/** The read permissions Home asks for. */
	static final List<String> PERMISSIONS = Arrays.asList("friends_online_presence", "friends_status");

	/** Puts a token with these permissions into the SDK's own cache, as a returning user has. */
	static void signIn(List<String> permissions) {
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, "stand-in-token");
		TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 86400000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
		TokenCachingStrategy.putPermissions(bundle, permissions);
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(bundle);
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	@Test
	public void start() throws Exception {
		StandInServer.start();
		boolean newUser = Boolean.getBoolean("start.newuser");
		if (!newUser)
			signIn(PERMISSIONS);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zennorel.facebookstalker");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		if (activity instanceof Home) {
			Home home = (Home) activity;
			if (!newUser)
				waitFor(() -> home.friends != null && !home.myID.isEmpty());
			System.out.println("Signed in as: " + (home.myID.isEmpty() ? "(nobody)" : home.myID)
					+ ", friends fetched: " + (home.friends == null ? "none" : home.friends.size()));
		}
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Welcome: " + ((TextView) activity.findViewById(R.id.welcome)).getText());
		ListView rows = (ListView) activity.findViewById(R.id.selection_list);
		for (int i = 0; i < rows.getCount(); i++) {
			RowItem row = (RowItem) rows.getItemAtPosition(i);
			System.out.println("Row: " + row.getName() + " | " + row.getLast_Seen());
		}
		for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Started next: " + (next == null ? "nothing" : next.getComponent()));
	}
}
