/*
 * Base class for Robolectric tests that drive the app's activities against a platform server
 * created by StandinServer. The server field is static, so only the first test class to run
 * creates the server and sets the recargat.platform property to its base URL. Before every test
 * the server is reset, and the phone-state permission and a fixed device id are applied. login
 * chains the helpers: bind opens LoginActivity and accepts the admin dialog, enter submits the
 * credentials, and waits follow until the catalogue loads. It then returns the MainActivity that
 * login started. waitFor is how tests let background replies arrive, by idling the main looper in
 * a polling loop.
 */
package brisabex.darc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brisabex.recargat.R;
import standin.StandinServer;

/** Starts the stand-in platform once, points the app at it and drives the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Shared by all subclasses; withPlatformDown swaps in a new instance on the same port.
     */
    static StandinServer server;
    /**
     * Device id given to TelephonyManager before each test; tests that request transaction ids
     * pass it to the platform too.
     */
    static final String DEVICE = "356938035643809";

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Later test classes skip this block and reuse the running server and the property already
        // set.
        if (server == null) {
            server = new StandinServer(0, Paths.get("stubs/platform/standin/platform-data.xml"));
            System.setProperty("recargat.platform", server.baseUrl());
        }
    }

    @Before
    public void resetPlatform() throws Exception {
        // Runs before every test, so changes one test makes on the platform, such as moved
        // balances or stored notifications, are meant to be cleared by reset.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so the device id set below can be read through
        // TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE);
    }

    /** Runs the step while the stand-in platform is down, as with no network, then starts it again on its port. */
    static void withPlatformDown(Runnable step) throws Exception {
        // The port is kept so the new server answers at the same base URL already stored in the
        // system property.
        int port = server.port();
        server.stop();
        try {
            step.run();
        } finally {
            // Done in finally, so later tests have a server even when the step throws; it is a new
            // instance, not the stopped one started again.
            server = new StandinServer(port, Paths.get("stubs/platform/standin/platform-data.xml"));
        }
    }

    /** Waits for a toast that reports an error. */
    static void waitForErrorToast() {
        // The null check comes first because no toast may have been shown yet.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    static ATRecargaApp app() {
        return ATRecargaApp.getInstance();
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile). */
    static void waitFor(BooleanSupplier condition) {
        // Allows 20 seconds in all. Each pass idles the main looper so callbacks posted by
        // background threads run, then tests the condition, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The test fails with "timed out" only once the condition is still false after the
            // deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup runs the activity through create, start and resume, so the returned activity has
        // its views and listeners ready.
        return Robolectric.buildActivity(type).setup().get();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that from asked to start, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so a second call for the same
        // start finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // The started class name is the failure message, so a wrong screen is named in the report.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        // The activity is built from the captured intent, so the extras that from put in reach it.
        return start(type, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Fills LoginActivity's admin dialog (menu action_settings) and accepts it. */
    static void askBinding(LoginActivity login, String adminPassword, String user) {
        shadowOf(login).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text fields are used in view order: admin user, admin password, then the
        // account to bind.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("admin");
        fields.get(1).setText(adminPassword);
        fields.get(2).setText(user);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Binds this device to the user through LoginActivity's admin dialog, as the app does. */
    static LoginActivity bind(String user) {
        LoginActivity login = start(LoginActivity.class);
        askBinding(login, "admin789", user);
        // Waiting for the confirming toast makes sure the binding reply arrived before the login
        // form is filled.
        waitForToast("Se asocio este dispositivo a cuenta de usario " + user);
        return login;
    }

    /** Binds the device, logs in through LoginActivity and waits until the catalogue is loaded. */
    static MainActivity login(String user, String password) {
        LoginActivity login = bind(user);
        enter(login, user, password);
        // First waits for LoginActivity to request the next screen, then for products and at least
        // one carrier to be loaded into the app object.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        waitFor(() -> app().getProducts() != null && app().getCarriers() != null && app().getCarriers().size() > 0);
        return next(login, MainActivity.class);
    }

    /** Types the account and password into the login form and presses Login. */
    static void enter(LoginActivity login, String user, String password) {
        type(login, R.id.accountACText, user);
        type(login, R.id.claveDeAcceso, password);
        click(login, R.id.loginButton);
    }

    /**
     * Depth-first walk that checks the root before its children, so results follow view order; the
     * root counts too when it matches.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first button whose text matches exactly; when none matches, the test fails.
     */
    static Button button(View root, String text) {
        for (Button b : views(root, Button.class))
            if (b.getText().toString().equals(text))
                return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * Button and EditText extend TextView, so their texts are collected too, in view order.
     */
    static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        for (TextView t : views(root, TextView.class))
            found.add(t.getText().toString());
        return found;
    }
}
