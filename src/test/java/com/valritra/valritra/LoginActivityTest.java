/*
 * Builds LoginActivity with no service and no signed-in state, and checks the bare sign-in form:
 * empty login and password fields, a visible button and scroll view, and four shown, non-empty
 * links.
 */
package com.valritra.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void showsTheSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("", ((EditText) activity.findViewById(R.id.login)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginScrollView).getVisibility());
        for (int id : new int[] { R.id.anonymous, R.id.fbLogin, R.id.newUser, R.id.forgotPassword }) {
            TextView link = (TextView) activity.findViewById(id);
            // isShown also requires every ancestor to be visible, so a link inside a hidden
            // container fails even if the link itself is VISIBLE.
            assertTrue(link.isShown() && link.getText().length() > 0);
        }
    }
}
