/*
 * Robolectric tests of the account flows: login and its licence binding, saved accounts and the
 * printer choice in the config file, password recovery, password and local sales-code changes, and
 * navigation from the main menu. Each test drives activities with clicks and typed text. It then
 * checks the started intents, toasts, dialogs and the app's shared state. Background work is
 * awaited by polling conditions with waitFor. Some steps run inside withPlatformDown and expect an
 * error toast.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;

import brisabex.recargat.R;
import common.util.XmlHelper;

public class AccountJobsTest extends AppTestCase {

    /**
     * A successful login fills the app's account fields and product catalogue, and the carrier
     * packs arrive later.
     */
    @Test
    public void loginOpensMainMenuWithCatalogueLoaded() {
        MainActivity main = login("tienda1", "clave123");
        assertNotNull(main.findViewById(R.id.balanceTextView));
        assertEquals("Abarrotes La Esperanza", app().clientName);
        assertEquals(100, app().userId);
        assertEquals(10, app().entityId);
        // The email is kept masked: the first three characters of the local part stay and each
        // remaining one becomes an asterisk, so tienda1 gives tie****.
        assertEquals("tie****@example.com", app().maskedEmail);
        assertEquals(7, app().getProducts().size());
        assertEquals("CFE", app().findCarrierById(50).operatorName);
        // carrierPacks is filled by a background thread after login returns, so the test waits for
        // it instead of asserting at once.
        waitFor(() -> app().carrierPacks != null);
        assertEquals("Internet", app().carrierPacks.carriers.get(0).packs.get(0).pack);
    }

    /**
     * A refused login shows a toast, reveals the recovery link and starts no activity.
     */
    @Test
    public void wrongPasswordShowsErrorAndRecoveryLink() {
        LoginActivity login = bind("tienda1");
        enter(login, "tienda1", "otra");
        waitForToast("Cuenta no válida");
        assertEquals(View.VISIBLE, login.findViewById(R.id.link_to_register).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginPassesTheLicenceCheckOnlyAfterBinding() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        enter(login, "tienda1", "clave123");
        // Without a binding, even the right password is refused with the same toast as a wrong
        // one.
        waitForToast("Cuenta no válida");

        // A binding request while the platform is unreachable ends in an error toast and leaves
        // the login button visible.
        withPlatformDown(() -> {
            askBinding(login, "admin789", "tienda1");
            waitForErrorToast();
        });
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());

        // Wrong admin credentials for the binding get their own message.
        askBinding(login, "mala", "tienda1");
        waitForToast("Error: Revise datos de cuenta tipo admin");

        LoginActivity bound = bind("tienda1");
        enter(bound, "tienda1", "clave123");
        // The start happens asynchronously, so the wait peeks without consuming, and the intent is
        // taken afterwards.
        waitFor(() -> shadowOf(bound).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(bound).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedCredentialsAreOfferedAtTheNextStart() throws Exception {
        LoginActivity login = bind("tienda1");
        ((CheckBox) login.findViewById(R.id.guardar_credenciales)).setChecked(true);
        enter(login, "tienda1", "clave123");
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);

        // The config file holds the printer name (here the default), the saved accounts as JSON
        // and the list of account names.
        String config = XmlHelper.readFile("aTRecargas.xml", RuntimeEnvironment.getApplication());
        assertEquals("BlueTooth Printer", XmlHelper.getTagValue(config, "mPrinterName"));
        String stored = XmlHelper.getTagValue(config, "cuentas_usuario");
        assertTrue(stored.contains("\"username\":\"tienda1\""));
        // The saved account JSON must not contain the password as plain text.
        assertFalse(stored.contains("clave123"));
        assertTrue(XmlHelper.getTagValue(config, "users_accounts").contains("tienda1"));

        // a second account is stored after it
        LoginActivity second = bind("tienda2");
        ((CheckBox) second.findViewById(R.id.guardar_credenciales)).setChecked(true);
        enter(second, "tienda2", "clave456");
        waitFor(() -> shadowOf(second).getNextStartedActivity() != null);

        // the next start reads the file back
        app().getAccountStore().credentials.clear();
        app().userName = "";
        app().password = "";
        app().loadConfig();
        assertEquals("clave456", app().password);
        LoginActivity next = start(LoginActivity.class);
        AutoCompleteTextView accounts = next.findViewById(R.id.accountACText);
        // Accounts are offered in the order they were saved.
        assertEquals("tienda1", accounts.getAdapter().getItem(0));
        assertEquals("tienda2", accounts.getAdapter().getItem(1));
        // picking the account stored first logs in with that account
        ListView dropDown = new ListView(next);
        dropDown.setAdapter(accounts.getAdapter());
        accounts.setText("tienda1");
        // Calling the item-click listener with a ListView bound to the same adapter imitates
        // choosing the first drop-down entry. That choice logs in without a typed password.
        accounts.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Abarrotes La Esperanza", app().clientName);
    }

    @Test
    public void pickedPrinterBecomesTheAppsPrinterAndIsSaved() throws Exception {
        // BLUETOOTH_CONNECT is granted so that the app may list bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        LoginActivity login = start(LoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.printer_ame);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With no bonded devices, the first entry is the prompt to turn Bluetooth on.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Activar bluetooth"));
        ShadowDialog.getLatestDialog().dismiss();

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PT-210");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        shadowOf(login).clickMenuItem(R.id.printer_ame);
        // The list is filled asynchronously, so the test waits until it holds exactly the one
        // bonded device.
        waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 1
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString().startsWith("PT-210"));
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(0);
        // The chosen printer is kept by its address, not its name, and that address is also
        // written to the config file.
        waitFor(() -> "00:11:22:33:44:55".equals(app().printerName));
        String config = XmlHelper.readFile("aTRecargas.xml", RuntimeEnvironment.getApplication());
        assertEquals("00:11:22:33:44:55", XmlHelper.getTagValue(config, "mPrinterName"));
    }

    @Test
    public void passwordRecoveryShowsThePlatformsMessage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.link_to_register);
        PassRecoveryActivity recovery = next(login, PassRecoveryActivity.class);
        type(recovery, R.id.accountEditText, "tienda1");
        type(recovery, R.id.emailET, "tienda1-example");
        click(recovery, R.id.gotoRecargaImageButton);
        // An email without an @ is refused with a toast right away, before any confirmation dialog
        // appears.
        assertEquals("Usuario o correo incorrectos", ShadowToast.getTextOfLatestToast());

        type(recovery, R.id.emailET, "tienda1@example.com");
        click(recovery, R.id.gotoRecargaImageButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Se envio una clave nueva al correo tienda1@example.com");
        assertTrue(recovery.isFinishing());

        PassRecoveryActivity offline = start(PassRecoveryActivity.class);
        type(offline, R.id.accountEditText, "tienda1");
        type(offline, R.id.emailET, "tienda1@example.com");
        click(offline, R.id.gotoRecargaImageButton);
        // Confirming while the platform is down ends in an error toast.
        withPlatformDown(() -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForErrorToast();
        });
    }

    @Test
    public void changePasswordOnThePlatform() {
        MainActivity main = login("tienda1", "clave123");
        button(main.getWindow().getDecorView(), "Cambiar clave").performClick();
        ChangePassword change = next(main, ChangePassword.class);
        type(change, R.id.nip, "mala123");
        type(change, R.id.nip_nuevo1, "nueva789");
        type(change, R.id.nip_nuevo2, "nueva789");
        click(change, R.id.AceptarCambioPassBtn);
        // The current password is compared with the one used at login before anything is sent.
        assertEquals("Clave actual no es la misma con que se entro", ShadowToast.getTextOfLatestToast());

        type(change, R.id.nip, "clave123");
        type(change, R.id.nip_nuevo1, "corta");
        type(change, R.id.nip_nuevo2, "corta");
        click(change, R.id.AceptarCambioPassBtn);
        // New passwords shorter than six characters are refused; "corta" has five.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La clave nueva debe de al menos 6"));

        type(change, R.id.nip_nuevo1, "nueva789");
        type(change, R.id.nip_nuevo2, "nueva788");
        click(change, R.id.AceptarCambioPassBtn);
        // Both entries of the new password must be equal.
        assertEquals("La confirmacion de la clave nueva, no es igual", ShadowToast.getTextOfLatestToast());

        type(change, R.id.nip_nuevo2, "nueva789");
        type(change, R.id.email, "nuevo@example.com");
        click(change, R.id.AceptarCambioPassBtn);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("La clave fue actualizada con exito"));
        // After the change, the app holds the new password and the new masked email, and a fresh
        // login with the new password succeeds.
        assertEquals("nueva789", app().password);
        assertEquals("nue**@example.com", app().maskedEmail);
        assertNotNull(login("tienda1", "nueva789"));
    }

    @Test
    public void changeTheLocalSalesCode() throws Exception {
        ChangePassword change = start(ChangePassword.class);
        click(change, R.id.rb_niplocal);
        type(change, R.id.nip, "0000");
        click(change, R.id.AceptarCambioPassBtn);
        // With the local option chosen, the entered code is checked against the one kept in
        // Settings.
        assertEquals("Codigo de venta ingresado es incorrecto", ShadowToast.getTextOfLatestToast());

        // Reads the current code from Settings instead of assuming a value.
        String current = ATRecargaApp.getSettings().getValue();
        type(change, R.id.nip, current);
        type(change, R.id.nip_nuevo1, "5678");
        type(change, R.id.nip_nuevo2, "5679");
        click(change, R.id.AceptarCambioPassBtn);
        assertEquals("La confirmacion del codigo de venta no es igual", ShadowToast.getTextOfLatestToast());

        type(change, R.id.nip_nuevo2, "5678");
        click(change, R.id.AceptarCambioPassBtn);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("El codigo de venta ha sido actualizado con exito"));
        Settings settings = ATRecargaApp.getSettings();
        // Blanking the in-memory value and reloading shows that the new code was stored, not just
        // held in memory.
        settings.setValue("");
        settings.load();
        assertEquals("5678", settings.getValue());
    }

    @Test
    public void mainMenuOpensEachScreen() {
        MainActivity main = login("tienda1", "clave123");
        View root = main.getWindow().getDecorView();
        // Each row pairs a button label with the activity class it must start; the label also
        // serves as the assertion message.
        String[][] buttons = {
                {"Recargas", CarriersListActivity.class.getName()},
                {"Transacciones", TransactionsActivity.class.getName()},
                {"Traspaso", SelectClientActivity.class.getName()},
                {"Notificar pago", NotificacionPagoActivity.class.getName()},
                {"Status de notificaciones", QryNotificacionesPagoActivity.class.getName()},
                {"Primera recarga", PrimeraRecargaActivity.class.getName()},
                {"Cambiar clave", ChangePassword.class.getName()},
                {"Paquetes", SkusListActivity.class.getName()},
        };
        for (String[] b : buttons) {
            button(root, b[0]).performClick();
            assertEquals(b[0], b[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Offers opens a web page through ACTION_VIEW instead of starting one of the app's
        // activities.
        button(root, "Ofertas").performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.tiendared.net", web.getDataString());

        // Exit sends an intent carrying EXIT=true, and a LoginActivity started with that intent
        // finishes immediately.
        button(root, "Salir").performClick();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        LoginActivity closed = start(LoginActivity.class, exit);
        assertTrue(closed.isFinishing());
    }

    /**
     * An account flagged for a password change is sent to ChangePassword right after login, and
     * the main menu's balance view is not shown.
     */
    @Test
    public void forcedPasswordChangeOpensChangePasswordFirst() {
        MainActivity main = login("tienda2", "clave456");
        assertTrue(app().mustChangePassword);
        assertEquals(ChangePassword.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(main.findViewById(R.id.balanceTextView));
    }
}
