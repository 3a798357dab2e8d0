/*
 * Checks that launching LoginActivity shows the account field, password field and login button,
 * that app() returns the running application object, and that the title is Recargat.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import brisabex.recargat.R;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity login = start(LoginActivity.class);
        assertSame(RuntimeEnvironment.getApplication(), app());
        assertEquals(View.VISIBLE, login.findViewById(R.id.accountACText).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.claveDeAcceso).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        assertEquals("Recargat", login.getTitle().toString());
    }
}
