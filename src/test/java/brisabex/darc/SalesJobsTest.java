/*
 * Robolectric tests walk the sales screens from start to end: the carrier list, the SKU tabs, the
 * product checkboxes, the service search, and the DoTransactActivity sale with its form,
 * confirmation and result dialogs, ticket printing, barcode scan and first recharge. The static
 * helpers column, services, sellService and sellThroughForm build on each other, so a test can
 * reach a sale's result dialog with a single call. Most tests first log in as tienda1, and several
 * of them rely on what that login loads into app(). The intents that activities start are read
 * from Robolectric's shadow queues, and the dialogs are read from ShadowDialog.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import brisabex.darc.soap.transactWs;
import brisabex.recargat.R;

public class SalesJobsTest extends AppTestCase {

    /**
     * Returns one row's text per adapter position, in adapter order, by reading the TextView with
     * textId from that row; an empty adapter gives an empty list, and a row without that id fails
     * with a NullPointerException.
     */
    static List<String> column(Adapter adapter, ListView parent, int textId) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            result.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
        return result;
    }

    /**
     * Gets the DoTransactActivity that the given activity started, through AppTestCase's next.
     */
    static DoTransactActivity sell(Activity from) {
        return next(from, DoTransactActivity.class);
    }

    /** SelectServiceActivity, after typing the search text. */
    static SelectServiceActivity services(String search) {
        SelectServiceActivity select = start(SelectServiceActivity.class);
        type(select, R.id.inputSearch, search);
        return select;
    }

    /** Picks the service found by the search, as SelectServiceActivity does on a tap. */
    static DoTransactActivity sellService(String search) {
        SelectServiceActivity select = services(search);
        ListView list = select.findViewById(R.id.servicios_list_view);
        // Taps row 0, so the search must leave the wanted service first; "luz" leaves only "Pago
        // de Luz CFE", as typingFiltersTheServices shows.
        list.getAdapter().getView(0, null, list).performClick();
        return sell(select);
    }

    @Test
    public void carriersShowWithIconsAndOpenTheirSkus() {
        MainActivity main = login("tienda1", "clave123");
        button(main.getWindow().getDecorView(), "Recargas").performClick();
        CarriersListActivity carriers = next(main, CarriersListActivity.class);
        ListView list = carriers.findViewById(R.id.carrierlistView);
        // The fourth row, SERVICIOS, opens the service search instead of a SKU list, as checked at
        // the end of this test.
        assertEquals(List.of("Telcel", "Movistar", "Valor", "SERVICIOS"), column(list.getAdapter(), list, R.id.textView1));
        View telcel = list.getAdapter().getView(0, null, list);
        // getCreatedFromResId on the drawable's shadow gives the resource that the row's icon was
        // built from.
        assertEquals(R.drawable.telcel, shadowOf(((android.widget.ImageView) telcel.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        telcel.performClick();
        // getNextStartedActivity takes each intent off the queue, so the call at the end of the
        // test returns the intent from the row-3 tap, not this one.
        Intent skus = shadowOf(carriers).getNextStartedActivity();
        assertEquals(SkusListActivity.class.getName(), skus.getComponent().getClassName());
        // operator_id travels as the string "1", while drawable_id is an int extra whose default
        // here is 0.
        assertEquals("1", skus.getStringExtra("operator_id"));
        assertEquals(R.drawable.telcel, skus.getIntExtra("drawable_id", 0));
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(SelectServiceActivity.class.getName(), shadowOf(carriers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skusShowInATabPerPack() {
        login("tienda1", "clave123");
        // Waits until the login has filled carrierPacks; while it is null, SkusListActivity goes
        // straight to ProductListActivity, as the second half of this test shows.
        waitFor(() -> app().carrierPacks != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkusListActivity.class)
                .putExtra("operator_id", "1").putExtra("drawable_id", R.drawable.telcel);
        SkusListActivity skus = start(SkusListActivity.class, intent);
        // The tab fragments appear asynchronously, so the test polls until both of them exist: one
        // for "Tiempo aire" and one for "Internet".
        waitFor(() -> skus.getSupportFragmentManager().getFragments().size() == 2);
        TabLayout tabs = skus.findViewById(R.id.tabs);
        assertEquals("Tiempo aire", tabs.getTabAt(0).getText());
        assertEquals("Internet", tabs.getTabAt(1).getText());
        List<List<String>> pages = new ArrayList<>();
        ListView internet = null;
        // The test does not assume an order for the fragments: the pages are checked with
        // contains, and the Internet list is found through the fragment's "position" argument.
        for (Fragment f : skus.getSupportFragmentManager().getFragments()) {
            ListView list = f.getView().findViewById(R.id.commonListView);
            pages.add(column(list.getAdapter(), list, R.id.sku));
            if (f.getArguments().getInt("position") == 1)
                internet = list;
        }
        assertTrue(pages.contains(List.of("TEL020", "TEL050")));
        assertTrue(pages.contains(List.of("TELINT100")));
        // performItemClick goes through the list's item-click listener, unlike the row
        // performClick that the other tests use.
        internet.performItemClick(internet.getAdapter().getView(0, null, internet), 0, 0);
        assertEquals("TELINT100", app().selectedProduct.sku);
        assertEquals(DoTransactActivity.class.getName(), shadowOf(skus).getNextStartedActivity().getComponent().getClassName());

        // With carrierPacks cleared, starting the same intent forwards at once to
        // ProductListActivity and keeps operator_id.
        app().carrierPacks = null;
        SkusListActivity plain = start(SkusListActivity.class, intent);
        Intent products = shadowOf(plain).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("1", products.getStringExtra("operator_id"));
    }

    @Test
    public void productListCheckboxesFilterTheOperatorsProducts() {
        // Without a login and without an operator_id extra, the list holds a single row with the
        // error message.
        ListView none = start(ProductListActivity.class).findViewById(R.id.productsListView);
        assertTrue(column(none.getAdapter(), none, R.id.ciaName).get(0).startsWith("No se pudo recuperar la lista de productos."));

        login("tienda1", "clave123");
        ProductListActivity products = start(ProductListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class).putExtra("operator_id", "920"));
        ListView list = products.findViewById(R.id.productsListView);
        assertEquals("Internet de casa", ((TextView) products.findViewById(R.id.checkbox_ta)).getText());
        // At first only the checkbox_ta group is shown; ticking checkbox_paquete adds "Valor
        // Movilidad", then unticking checkbox_ta leaves only "Valor Movilidad".
        assertEquals(List.of("Valor Internet Casa "), column(list.getAdapter(), list, R.id.ciaName));
        click(products, R.id.checkbox_paquete);
        assertEquals(List.of("Valor Movilidad ", "Valor Internet Casa "), column(list.getAdapter(), list, R.id.ciaName));
        click(products, R.id.checkbox_ta);
        assertEquals(List.of("Valor Movilidad "), column(list.getAdapter(), list, R.id.ciaName));
        // The first row left after the filters is the VCEL150 product.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("VCEL150", app().selectedProduct.sku);
        assertEquals(DoTransactActivity.class.getName(), shadowOf(products).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typingFiltersTheServices() {
        login("tienda1", "clave123");
        SelectServiceActivity select = services("luz");
        ListView list = select.findViewById(R.id.servicios_list_view);
        assertEquals(List.of("Pago de Luz CFE"), column(list.getAdapter(), list, R.id.selservice_name));
        // Typing "a" widens the list to two services, in the order shown; typing "luz" again
        // narrows it back, so that row 0 is CFE before the tap.
        type(select, R.id.inputSearch, "a");
        assertEquals(List.of("Internet Amigo $100", "Pago de Luz CFE"), column(list.getAdapter(), list, R.id.selservice_name));
        type(select, R.id.inputSearch, "luz");
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("CFELUZ", app().selectedProduct.sku);
        assertEquals(DoTransactActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sells 250 of the CFE service through the GetInfo form and returns the result dialog. */
    static AlertDialog sellThroughForm(DoTransactActivity sale) {
        // The account field refuses "12ab" as a whole and stays empty, while it accepts the
        // 12-digit number.
        EditText account = sale.findViewById(R.id.accountEditText);
        account.setText("12ab");
        assertEquals("", account.getText().toString());
        account.setText("123456789012");
        // For this service the apply button reads "GetInfo" instead of "Aplicar Transacción", the
        // label a classic product shows.
        assertEquals("GetInfo", ((TextView) sale.findViewById(R.id.applyButton)).getText());
        click(sale, R.id.applyButton);
        // Pressing GetInfo fills the R.id.form layout asynchronously, so the test waits for at
        // least one child view before it looks up montoEditText.
        LinearLayoutWait.forChildren(sale, 1);
        EditText monto = sale.findViewById(R.id.montoEditText);
        assertEquals(View.VISIBLE, monto.getVisibility());
        monto.setText("250");
        // "Consultar" asks for the cost; the form then shows COSTO_TRANSACCION with 8, and the
        // amount field is rewritten as "250.0".
        button(sale.findViewById(R.id.form), "Consultar").performClick();
        waitFor(() -> texts(sale.findViewById(R.id.form)).contains("COSTO_TRANSACCION"));
        assertTrue(texts(sale.findViewById(R.id.form)).contains("8"));
        assertEquals("250.0", monto.getText().toString());
        click(sale, R.id.applyButton);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = texts(confirm.getWindow().getDecorView());
        // The confirm dialog lists the service, account, amount, cost and total: 250.0 plus 8
        // gives "$258.0".
        assertTrue(shown.toString(), shown.containsAll(List.of("Pago de Luz CFE", "123456789012", "250.0", "8", "$258.0")));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The identity check against confirm keeps the wait from ending on the confirm dialog
        // itself; it ends only when a new AlertDialog shows RESULTADO.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("RESULTADO"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Polls until the form view group has at least n children; n = 1 means the GetInfo form has
     * added its first field.
     */
    static class LinearLayoutWait {
        static void forChildren(DoTransactActivity sale, int n) {
            waitFor(() -> ((android.view.ViewGroup) sale.findViewById(R.id.form)).getChildCount() >= n);
        }
    }

    @Test
    public void sellThroughTheGetInfoForm() throws Exception {
        login("tienda1", "clave123");
        DoTransactActivity sale = sellService("luz");
        AlertDialog result = sellThroughForm(sale);
        List<String> shown = texts(result.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("EXITO"));
        assertTrue(shown.contains("EXITO"));
        // Reads the store's balance back through the transactWs client after the 250 sale.
        assertEquals("Balance: 750.0", new transactWs().getBalance("tienda1", "clave123"));
    }

    @Test
    public void classicSaleRefusesABadAccountAndAsksToConfirmAGoodOne() {
        login("tienda1", "clave123");
        // Sets the first product of operator 1 directly, skipping the lists; its confirm text
        // below shows Telcel $20.
        app().selectedProduct = app().getProductsByOperator(1).get(0);
        DoTransactActivity sale = start(DoTransactActivity.class);
        assertEquals("Aplicar Transacción", ((TextView) sale.findViewById(R.id.applyButton)).getText());
        type(sale, R.id.accountEditText, "551234");
        // A six-digit number is refused without a dialog, so the latest dialog stays the same
        // object as before the tap.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(sale, R.id.applyButton);
        assertTrue(before == ShadowDialog.getLatestDialog());
        type(sale, R.id.accountEditText, "5512345678");
        click(sale, R.id.applyButton);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message separates its lines with "\n\r", and the test matches it exactly.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Producto:Telcel $20\n\rNumero celular: 5512345678\n\rMonto: 20.0"));
        // The confirm button carries no label, so the sale stops at this dialog.
        assertEquals("", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void ticketLinesReachThePairedPrinter() throws Exception {
        // Grants BLUETOOTH_CONNECT and bonds one device with this name and address as the only
        // paired printer before the sale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("BlueTooth Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(printer)));
        login("tienda1", "clave123");
        DoTransactActivity sale = sellService("luz");
        AlertDialog result = sellThroughForm(sale);
        // The result dialog's positive button ends the sale; the test waits with peek, which
        // leaves the intent on the queue, and then reads it to check the return to MainActivity.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
        // The UUID is the standard Serial Port Profile UUID; the test reads back, from the sink of
        // a socket for the same device and UUID, the bytes the app wrote.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer to everything written so far, so a single read takes the
        // whole ticket.
        byte[] ticket = new byte[sink.available()];
        sink.read(ticket);
        String text = new String(ticket, StandardCharsets.UTF_8);
        // The ticket puts each label and its value on separate CRLF-ended lines.
        assertTrue(text, text.contains("Operador\r\nCFE\r\nNumero de servicio\r\n123456789012\r\nMonto\r\n250.0\r\n"));
        assertTrue(text, text.contains("Producto\r\nPago de Luz CFE\r\n") && text.contains("Gracias"));
    }

    @Test
    public void scannedBarcodeFillsTheAccount() {
        login("tienda1", "clave123");
        DoTransactActivity sale = sellService("luz");
        View root = sale.getWindow().getDecorView();
        button(root, "Leer codigo de barras").performClick();
        // Without the CAMERA permission, the first tap starts an activity for result with request
        // code 1; once the permission is granted, a tap starts the one with code 3000.
        assertEquals(1, shadowOf(sale).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button(root, "Leer codigo de barras").performClick();
        ShadowActivity.IntentForResult scan = shadowOf(sale).getNextStartedActivityForResult();
        assertEquals(3000, scan.requestCode);
        // Returning RESULT_OK with SCAN_RESULT writes the scanned code into the account field.
        shadowOf(sale).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "998877665544"));
        assertEquals("998877665544", ((TextView) sale.findViewById(R.id.accountEditText)).getText().toString());
    }

    @Test
    public void firstRechargeOfATenDigitNumber() {
        // This screen works without a login.
        PrimeraRecargaActivity first = start(PrimeraRecargaActivity.class);
        type(first, R.id.accountEditText, "55123");
        click(first, R.id.gotoRecargaImageButton);
        // A five-digit number leaves the progress bar GONE and opens no dialog.
        assertEquals(View.GONE, first.findViewById(R.id.progressBar1).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        type(first, R.id.accountEditText, "5512345678");
        click(first, R.id.gotoRecargaImageButton);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Primera recarga aplicada al numero 5512345678"));
        // A second tap for the same number gets the "already received its first recharge" message
        // instead of another recharge.
        click(first, R.id.gotoRecargaImageButton);
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("El numero 5512345678 ya recibio su primera recarga"));
    }
}
