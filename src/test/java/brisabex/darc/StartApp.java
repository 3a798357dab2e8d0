/*
 * Launches LoginActivity through Robolectric and prints the default platform's web-service URL,
 * the screen title, and each shown text view with its hint. It then asserts that the login button
 * is visible.
 */
package brisabex.darc;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches the manifest's launcher activity, as the host does, and prints what the login screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Platform: " + ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform));
        System.out.println("Screen: " + login.getTitle());
        // AppTestCase.views collects the TextViews under the decor view; buttons and edit fields
        // are TextViews too, so they are printed as well.
        for (TextView view : AppTestCase.views(login.getWindow().getDecorView(), TextView.class))
            if (view.isShown())
                System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getText() + " " + (view.getHint() != null ? "[" + view.getHint() + "]" : ""));
        assertTrue(login.findViewById(brisabex.recargat.R.id.loginButton).isShown());
    }
}
