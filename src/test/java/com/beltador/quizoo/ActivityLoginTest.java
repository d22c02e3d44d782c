/*
 * Opens the login screen in a fresh application, with no player stored by the test, and checks
 * that the login and register buttons are visible with their German labels and that no other
 * screen was started.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.beltador.quizoo.activity.ActivityLogin;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityLoginTest extends AppTest {
	@Test
	public void withoutStoredAccountShowsLoginAndRegisterButtons() {
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.containerLoginButtons).getVisibility());
		assertEquals("Anmelden", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Registrieren", ((TextView) login.findViewById(R.id.btnRegister)).getText().toString());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
