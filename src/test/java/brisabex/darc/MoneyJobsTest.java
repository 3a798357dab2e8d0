/*
 * Tests the screens that move money or read balances: balance dialog, grid menu, daily
 * transactions, client search and transfer, a USSD transfer call, deposit notification, the stored
 * deposit listing, and a screen with tabs. Every test but the USSD one first logs in through
 * AppTestCase, which resets the platform server beforehand. Tests drive activities by typing into
 * fields and clicking views, then wait on dialogs, list adapters, toasts or logs. Shared helpers
 * read the latest dialog's texts, render list rows from adapters, and fill the deposit form;
 * AccountRulesTest reuses the form helper.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brisabex.darc.soap.transactWs;
import brisabex.recargat.R;

public class MoneyJobsTest extends AppTestCase {

    /**
     * Texts of the most recent dialog; unlike dialogShows, this throws when no dialog has been
     * shown yet.
     */
    static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null-safe and requires the dialog to still be showing, so it can serve as a waitFor
        // condition before any dialog appears.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The texts of each row that the list's adapter makes, one list per row. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> result = new ArrayList<>();
        // Each row is rendered fresh by getView with no recycled view, so the texts come from the
        // adapter's data and not from what is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            result.add(texts(list.getAdapter().getView(i, null, list)));
        return result;
    }

    @Test
    public void balanceDialogListsTheAccountsBalances() {
        MainActivity main = login("tienda1", "clave123");
        // A wrong password stored in the app makes the balance request fail, and the error lands
        // in balanceTextView rather than in a dialog.
        app().password = "otra";
        button(main.getWindow().getDecorView(), "Saldo").performClick();
        TextView status = main.findViewById(R.id.balanceTextView);
        waitFor(() -> status.getText().toString().equals("Usuario o clave invalidos"));

        // With the correct password restored, tienda1's balance shows as $1,000.00.
        app().password = "clave123";
        button(main.getWindow().getDecorView(), "Saldo").performClick();
        waitFor(() -> dialogShows("$1,000.00"));
        assertTrue(dialogTexts().contains("Balance"));
    }

    @Test
    public void gridMenuTilesOpenTheirScreens() {
        login("tienda1", "clave123");
        Main3Activity grid = start(Main3Activity.class);
        GridView tiles = grid.findViewById(R.id.gridView);
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            actions.add(texts(tiles.getAdapter().getView(i, null, tiles)).get(0));
        // Tile order in the adapter; each position lines up with the screens array below.
        assertEquals(List.of("ventas", "saldo", "transacciones", "traspaso", "notifica_compra", "status_compra", "chgpass", "salir"), actions);
        // null marks the balance tile, which shows a dialog instead of starting an activity; it is
        // checked after the loop.
        Class<?>[] screens = {CarriersListActivity.class, null, TransactionsActivity.class, SelectClientActivity.class,
                NotificacionPagoActivity.class, QryNotificacionesPagoActivity.class, ChangePassword.class, LoginActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null)
                continue;
            tiles.performItemClick(null, i, i);
            // Each intent is taken off the queue as it is read, so each check sees only the click
            // just made.
            assertEquals(screens[i].getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        }
        tiles.performItemClick(null, 1, 1);
        waitFor(() -> dialogShows("$1,000.00"));
    }

    @Test
    public void transactionsOfADayWithTotalRow() throws Exception {
        login("tienda1", "clave123");
        TransactionClient client = new TransactionClient();
        // Two requests go through TransactionClient directly: a valid one for 5512345678, and one
        // for number 55 that comes back as CuentaInvalida.
        String id = client.getTransactionRequestId("tienda1", "clave123", DEVICE);
        assertEquals(TransactionClient.Transaction.TransactionStatus.EXITO,
                client.doTransaction(id, "tienda1", "TEL050", "5512345678", 0, null).resultCode);
        String bad = client.getTransactionRequestId("tienda1", "clave123", DEVICE);
        assertEquals(TransactionClient.Transaction.TransactionStatus.CuentaInvalida,
                client.doTransaction(bad, "tienda1", "TEL020", "55", 0, null).resultCode);

        TransactionsActivity history = start(TransactionsActivity.class);
        click(history, R.id.QueryTransactions);
        ListView list = history.findViewById(R.id.TransactionsListView);
        // Three rows are expected: both transactions plus the TOTAL row. The total counts only the
        // successful $50.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<List<String>> rows = rows(list);
        assertTrue(rows.get(0).toString(), rows.get(0).containsAll(List.of("Telcel", "Telcel $50", "5512345678", "$50.0")));
        assertTrue(rows.get(1).toString(), rows.get(1).contains("Cuenta invalida"));
        assertTrue(rows.get(2).toString(), rows.get(2).containsAll(List.of("TOTAL", "$50.0", "Exitosas: 1")));

        // This query returns no transactions here, leaving only a TOTAL row of $0.0 with 0
        // successes.
        click(history, R.id.QueryTransactionsAyer);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(rows(list).get(0).containsAll(List.of("TOTAL", "$0.0", "Exitosas: 0")));

        click(history, R.id.btnChangeDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Picking today's date in the picker brings back the same three rows as the first query.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    /**
     * Opens client search, runs it for name and waits until the list has an adapter; callers then
     * read rows from client_list_view.
     */
    static SelectClientActivity searchClients(String name) {
        SelectClientActivity select = start(SelectClientActivity.class);
        type(select, R.id.inputSearch, name);
        click(select, R.id.inputSearchBtn);
        ListView list = select.findViewById(R.id.client_list_view);
        waitFor(() -> list.getAdapter() != null);
        return select;
    }

    @Test
    public void transferToAClientMovesTheBalance() throws Exception {
        MainActivity main = login("tienda1", "clave123");
        button(main.getWindow().getDecorView(), "Traspaso").performClick();
        SelectClientActivity select = next(main, SelectClientActivity.class);
        type(select, R.id.inputSearch, "lup");
        click(select, R.id.inputSearchBtn);
        ListView list = select.findViewById(R.id.client_list_view);
        // The adapter is set once results arrive; "lup" matches two clients.
        waitFor(() -> list.getAdapter() != null);
        List<List<String>> clients = rows(list);
        assertEquals(2, clients.size());
        assertTrue(clients.get(0).containsAll(List.of("Papeleria Lupita", "Saldo $0.0", "Telefono :5512345678", "ID cliente: 501")));
        // Clicking the first row starts TraspasoActivity for Papeleria Lupita, client 501, as the
        // next lines check.
        list.performItemClick(null, 0, 0);
        TraspasoActivity transfer = next(select, TraspasoActivity.class);
        assertEquals("Cliente:\nPapeleria Lupita", ((TextView) transfer.findViewById(R.id.traspaso_title)).getText().toString());
        TextView message = transfer.findViewById(R.id.errorMessage);

        // The empty amount is rejected at once: the message is checked right after the click, with
        // no wait.
        type(transfer, R.id.traspaso_monto, "");
        click(transfer, R.id.traspaso_aplicar);
        assertEquals("Revise monto ingresado", message.getText().toString());
        // 5000 is more than tienda1's balance of 1000, so the platform answers Saldo insuficiente.
        type(transfer, R.id.traspaso_monto, "5000");
        type(transfer, R.id.traspaso_referencia, "pago");
        click(transfer, R.id.traspaso_aplicar);
        waitFor(() -> message.getText().toString().equals("Saldo insuficiente"));
        // recreate destroys and rebuilds the activity from the same intent; from here on the test
        // uses the rebuilt instance's views.
        TraspasoActivity turned = Robolectric.buildActivity(TraspasoActivity.class, transfer.getIntent()).setup().recreate().get();
        TextView turnedMessage = turned.findViewById(R.id.errorMessage);
        type(turned, R.id.traspaso_monto, "100");
        type(turned, R.id.traspaso_referencia, "pago");
        click(turned, R.id.traspaso_aplicar);
        waitFor(() -> turnedMessage.getText().toString().equals("Traspaso Exitoso."));

        // Moving 100 leaves 1000 - 100 = 900 on tienda1, read through transactWs directly, and the
        // client's balance goes from 0.0 to 100.0.
        assertEquals("Balance: 900.0", new transactWs().getBalance("tienda1", "clave123"));
        SelectClientActivity again = searchClients("lupita");
        assertTrue(rows(again.findViewById(R.id.client_list_view)).get(0).contains("Saldo $100.0"));
    }

    @Test
    public void ussdTransferCallsTheCode() {
        SelectClientActivity select = start(SelectClientActivity.class);
        assertEquals(View.VISIBLE, select.findViewById(R.id.traspasoUssd).getVisibility());
        // The nine-digit number comes first and must start no call; only the ten-digit one does,
        // as the single call found below shows.
        for (String number : new String[]{"551234567", "5512345678"}) {
            click(select, R.id.traspasoUssd);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText(number);
            fields.get(1).setText("50");
            fields.get(2).setText("1234");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the dialog's click handling finish before the next round or the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult call = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        // The dialed code carries the amount 50, the number and the third field 1234, in that
        // order.
        assertEquals("*109*4*50*5512345678*1234#", call.intent.getData().getSchemeSpecificPart());
        assertNull(shadowOf(select).getNextStartedActivityForResult());
    }

    /** Fills NotificacionPagoActivity: account, payment method, a gallery picture and the deposit's data. */
    static NotificacionPagoActivity depositForm(String reference) throws Exception {
        NotificacionPagoActivity notify = start(NotificacionPagoActivity.class);
        ListView accounts = notify.findViewById(R.id.ListCuentas);
        // Two bank accounts and two SpinnerRFCs entries must load from the platform before the
        // form is used.
        waitFor(() -> accounts.getCount() == 2 && ((Spinner) notify.findViewById(R.id.SpinnerRFCs)).getCount() == 2);
        assertTrue(texts(accounts.getAdapter().getView(0, null, accounts)).containsAll(List.of("0123456789", "BANCO UNO", "Titular: Distribuidora Central SA")));
        // Clicking the rendered row view selects that account; the payment methods and
        // label_cuenta then update from it.
        accounts.getAdapter().getView(0, null, accounts).performClick();
        Spinner methods = notify.findViewById(R.id.SpinnerFormaPago);
        waitFor(() -> methods.getCount() == 2);
        assertEquals("Efectivo", methods.getItemAtPosition(0));
        assertEquals("Cuenta 0123456789", ((TextView) notify.findViewById(R.id.label_cuenta)).getText().toString());

        click(notify, R.id.cliptext);
        // The picture button starts an activity for result with request code 2. The test answers
        // it with an 8x8 PNG registered under a content URI.
        ShadowActivity.IntentForResult gallery = shadowOf(notify).getNextStartedActivityForResult();
        assertEquals(2, gallery.requestCode);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(notify.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult delivers the result to the activity as if the gallery had returned the
        // picture.
        shadowOf(notify).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));

        type(notify, R.id.reference, reference);
        type(notify, R.id.amount, "1500");
        // The deposit date is today, typed in the dd/MM/yyyy format the form uses.
        type(notify, R.id.fechaDepositoET, new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()));
        type(notify, R.id.horaDeposito, "10:30");
        return notify;
    }

    @Test
    public void depositNotificationIsVerifiedConfirmedAndStored() throws Exception {
        login("tienda1", "clave123");
        // An untouched form lists every missing item in one message, each line starting with ">".
        NotificacionPagoActivity empty = start(NotificacionPagoActivity.class);
        click(empty, R.id.AceptBtn);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(error.getWindow().getDecorView()).contains(
                ">Falta indicar cuenta\n>Monto Invalido\n>Referencia invalida\n>Hora invalida\n>Cuenta no seleccionada"));
        // The negative button only dismisses, and no new dialog follows, so the latest dialog is
        // still error and no longer showing.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == error && !error.isShowing());

        NotificacionPagoActivity notify = depositForm("REF-7781");
        click(notify, R.id.AceptBtn);
        // The confirmation dialog repeats account, reference and amount; the amount typed as 1500
        // shows as 1500.0.
        assertTrue(dialogTexts().containsAll(List.of("Cuenta", "0123456789", "Referencia", "REF-7781", "Monto", "1500.0")));
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Aceptar").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogShows("Notificacion EXITOSA"));
        // The folio number differs from run to run, so only its digits are matched.
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.matches("La notificacion ha sido registrada con exito. Folio \\d+")));

        // Sending the same reference again is refused, with a message that names the reference.
        NotificacionPagoActivity again = depositForm("REF-7781");
        click(again, R.id.AceptBtn);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Aceptar").performClick();
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.startsWith("La referencia REF-7781 ya fue notificada")));
    }

    @Test
    public void notifiedDepositsAreStoredAndListed() throws Exception {
        login("tienda1", "clave123");
        NotificacionPagoActivity notify = depositForm("REF-9001");
        click(notify, R.id.AceptBtn);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Aceptar").performClick();
        waitFor(() -> dialogShows("Notificacion EXITOSA"));

        QryNotificacionesPagoActivity denied = start(QryNotificacionesPagoActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        // Answering the request with DENIED shows the permission_access2sdcard toast and makes no
        // new permission request.
        denied.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(denied).getLastRequestedPermission());
        assertEquals(denied.getString(R.string.permission_access2sdcard), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QryNotificacionesPagoActivity query = start(QryNotificacionesPagoActivity.class);
        // Each date field opens a DatePickerDialog. Accepting it unchanged fills the field, the
        // second one with today's date.
        for (int field : new int[]{R.id.f1ET, R.id.f2ET}) {
            click(query, field);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals(today, ((TextView) query.findViewById(R.id.f2ET)).getText().toString());
        click(query, R.id.consulta_transacciones);
        TableLayout table = query.findViewById(R.id.selectoption_id);
        // One header row plus one row for the deposit notified above.
        waitFor(() -> table.getChildCount() == 2);
        List<String> header = texts(table.getChildAt(0));
        // Header cells are padded with spaces, and the match is exact.
        assertEquals("   ID   ", header.get(0));
        List<String> row = texts(table.getChildAt(1));
        assertTrue(row.toString(), row.containsAll(List.of("BANCO UNO", "1500", "REF-9001", "PENDIENTE")));
        // The seventh cell names the stored picture file.
        assertTrue(row.get(6), row.get(6).contains("comprobante AndComp.jpg"));
    }

    @Test
    public void testScreenShowsTabsAndFetchesTheBalance() {
        login("tienda1", "clave123");
        PruebasActivity tests = start(PruebasActivity.class);
        TabLayout tabs = tests.findViewById(R.id.PackId);
        assertEquals(2, tabs.getTabCount());
        // The first tab carries a badge with the number 10.
        assertEquals(10, tabs.getTabAt(0).getBadge().getNumber());
        button(tests.getWindow().getDecorView(), "Aceptar").performClick();
        // The balance reply is written once to the log under tag "brisabex pruebas" and is read
        // back from there.
        waitFor(() -> ShadowLog.getLogsForTag("brisabex pruebas").size() == 1);
        assertEquals("Balance: 1000.0", ShadowLog.getLogsForTag("brisabex pruebas").get(0).msg);
    }
}
