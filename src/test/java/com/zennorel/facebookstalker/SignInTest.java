/*
 * Runs Home's sign-in through the Facebook SDK against StandInServer. A returning user gets an
 * open session with no login screen, and the user's own id and three friends are fetched. A new
 * user is sent to LoginActivity, whose answer is built here; a token lacking the read permissions
 * brings a toast and a second login request.
 */
package com.zennorel.facebookstalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import java.io.Serializable;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

public class SignInTest extends AppTest {
	@Test
	public void returningUserOpensSessionAndFetchesFriendsAndOwnId() throws Exception {
		Home home = signedInHome();
		assertTrue(Session.getActiveSession().isOpened());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("100001", home.myID);
		assertEquals(3, home.friends.size());
	}

	@Test
	public void newUserLogsInAndMissingReadPermissionsAreRequested() throws Exception {
		// Home is built directly rather than through signedInHome, so the server is started here.
		StandInServer.start();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The web login can't run here: the login screen's answer is a token without the read
		// permissions the app asks for.
		Object request = login.getSerializableExtra("request");
		// Only public_profile is granted, so the read permissions the app asks for are missing.
		AccessToken token = AccessToken.createFromExistingAccessToken("stand-in-token", null, null,
				AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile"));
		// The result LoginActivity would return is built by the SDK's own createTokenResult,
		// reached by reflection, from the request that was sent to it.
		Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.AuthorizationClient$Result"),
				"createTokenResult", ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
		// The SDK reads the login result from this extra.
		shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result));
		assertTrue(Start.waitFor(() -> ShadowToast.showedToast("Please wait setting Permissions")));
		assertTrue(Session.getActiveSession().isOpened());
		// The missing permissions are requested by starting LoginActivity again.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
