/*
 * Tests the account store's rules, DatabaseHelper rows for two table classes, and the XML parsers
 * for transactions and clients. It also runs two screen checks against the platform server: the
 * admin account's balance dialog and the deposit form's error list. The store and parser tests
 * build objects directly. The screen tests log in through AppTestCase helpers. The database test
 * must call DatabaseHelper.configure before any row is inserted or read.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.db.orm.DatabaseHelper;
import app.db.orm.DbTable;
import brisabex.darc.modelo.NotifycationPays;
import brisabex.recargat.R;

public class AccountRulesTest extends AppTestCase {

    @Test
    public void accountStoreKeepsUsernamesUnique() throws Exception {
        AccountStore store = new AccountStore();
        // Adding a second account with a username already present leaves the first one in place,
        // so the size stays 1 and the password stays "uno".
        store.add(new AccountStore.Account("ana", "uno")).add(new AccountStore.Account("ana", "dos"));
        assertEquals(1, store.credentials.size());
        assertEquals("uno", store.find("ana").password);
        // update changes only an account that already exists; "beto" is not added by it, so find
        // returns null afterwards.
        store.update(new AccountStore.Account("ana", "tres")).update(new AccountStore.Account("beto", "x"));
        assertEquals("tres", store.find("ana").password);
        assertNull(store.find("beto"));

        store.add(new AccountStore.Account("beto", "cuatro"));
        // load replaces what the store held, so "otro", added before loading, is gone and only the
        // two serialized accounts remain.
        AccountStore back = new AccountStore().add(new AccountStore.Account("otro", "y")).load(store.toJson());
        assertEquals(2, back.credentials.size());
        assertNull(back.find("otro"));
        assertEquals("cuatro", back.find("beto").password);
        // The array holds a string encoding an account with a username but no password; load must
        // throw JSONException, and reaching the next line fails the test.
        try {
            back.load("[\"{\\\"username\\\":\\\"sin clave\\\"}\"]");
            throw new AssertionError("loaded");
        } catch (JSONException expected) {
        }
    }

    /**
     * Minimal table with an autoincrement integer key, used to check that Insert fills in the
     * generated key and Read finds the row by it.
     */
    public static class Folio extends DbTable {
        public Integer folio;
        public String nota;

        public Folio() {
            super(Folio.class);
            SetTableName("Folio");
            SetPrimaryKey("folio");
            SetAutoincrement("folio");
        }
    }

    @Test
    public void notifycationPaysRowsGoThroughDatabaseHelper() throws Exception {
        // The database file is placed under the app's files directory, and every table class the
        // test uses is passed here before any row is touched.
        DatabaseHelper.configure(RuntimeEnvironment.getApplication().getFilesDir() + "/rules.db", 1,
                RuntimeEnvironment.getApplication(), new NotifycationPays(), new Folio());
        Folio folio = new Folio();
        folio.nota = "D";
        assertTrue(folio.Insert());
        // Insert writes the generated key back into the folio field; the first row in this
        // database gets 1.
        assertEquals(Integer.valueOf(1), folio.folio);
        Folio readFolio = new Folio();
        readFolio.folio = 1;
        assertTrue(readFolio.Read());
        assertEquals("D", readFolio.nota);

        // The expected SQL shows the columns in field order, id as a BIGINT primary key with ON
        // CONFLICT FAIL, text columns, and Monto as NUMERIC.
        assertEquals("CREATE TABLE NotifycationPays ( id BIGINT,fechaNotificacion TEXT,fechaDeposito TEXT,Banco TEXT,Referencia TEXT,"
                + "Informacion TEXT,estado TEXT,Monto NUMERIC, PRIMARY KEY (id) ON CONFLICT FAIL)", new NotifycationPays().makeSqlSentenceToCreateTable());
        NotifycationPays row = new NotifycationPays();
        row.id = 5;
        row.Banco = "BANCO UNO";
        row.Referencia = "R-1";
        row.fechaNotificacion = row.fechaDeposito = row.Informacion = "";
        row.estado = "PENDIENTE";
        row.Monto = 150.5;
        assertTrue(row.Insert());
        // A second insert with the same id breaks the key rule, and Insert reports this as false
        // rather than throwing.
        assertFalse(row.Insert());

        NotifycationPays read = new NotifycationPays();
        read.id = 5;
        // Read looks the row up by the key set in id and fills the other fields from it.
        assertTrue(read.Read());
        assertEquals("R-1", read.Referencia);
        assertEquals(150.5, read.Monto, 0);
        read.estado = "APLICADO";
        assertTrue(read.Update());
        NotifycationPays again = new NotifycationPays();
        again.id = 5;
        assertTrue(again.Read());
        assertEquals("APLICADO", again.estado);
        // After Delete the row is gone, so both Read and a second Delete return false.
        assertTrue(again.Delete());
        assertFalse(again.Read());
        assertFalse(again.Delete());
    }

    @Test
    public void transactionsParseAndTotalCountsOnlyGoodOnes() throws Exception {
        // The parser must cope with an unknown nested tag (extra), a missing company and an empty
        // aut tag; it still yields all three entries.
        List<TransactionsActivity.Transaction> list = TransactionsActivity.Transaction.parse("<root>"
                + "<tr><id>1</id><cia>Telcel</cia><amount>20</amount><res>EXITO</res><extra><a>b</a></extra></tr>"
                + "<tr><id>2</id><amount>30</amount><res>FRACASO</res></tr>"
                + "<tr><id>3</id><amount>50</amount><res>PENDIENTE</res><aut></aut></tr></root>");
        assertEquals(3, list.size());
        assertEquals("Telcel", list.get(0).company);
        TransactionsActivity.TransactionAdapter adapter = new TransactionsActivity.TransactionAdapter(RuntimeEnvironment.getApplication(), list);
        // addSummary appends a TOTAL row to the list. The EXITO row (20) and the PENDIENTE row
        // (50) add up to 70, and cellNumber holds their count, "2". The FRACASO row (30) is left
        // out.
        adapter.addSummary();
        TransactionsActivity.Transaction total = list.get(3);
        assertEquals("TOTAL", total.company);
        assertEquals(70f, total.amount, 0);
        assertEquals("2", total.cellNumber);
    }

    @Test
    public void clientListParseStopsOnAnError() throws Exception {
        // With error 1 the parser returns an empty list even though a Client element follows.
        assertTrue(SelectClientActivity.Client.parse("<r><error>1</error><message>Usuario invalido</message>"
                + "<lista><Client><ID>1</ID></Client></lista></r>").isEmpty());
        // An unknown child tag (x) is skipped, and a Client with only an ID still produces an
        // entry.
        List<SelectClientActivity.Client> clients = SelectClientActivity.Client.parse("<r><error>0</error><message>OK</message><lista>"
                + "<Client><ID>7</ID><nombre>Ana</nombre><x>y</x><telefono>55</telefono><balance>12.5</balance></Client><Client><ID>8</ID></Client></lista></r>");
        assertEquals(2, clients.size());
        assertEquals(7, clients.get(0).id);
        assertEquals("Ana", clients.get(0).name);
        assertEquals(12.5, clients.get(0).balance, 0);
        assertEquals(8, clients.get(1).id);
    }

    @Test
    public void balanceByCarrierIsListedPerCarrier() {
        // The admin account's balance dialog shows one amount per carrier, including a line
        // labelled Tiempo aire.
        MainActivity main = login("admin", "admin789");
        button(main.getWindow().getDecorView(), "Saldo").performClick();
        waitFor(() -> MoneyJobsTest.dialogShows("$100,000.00"));
        assertTrue(MoneyJobsTest.dialogTexts().contains("Tiempo aire"));
    }

    @Test
    public void depositChecksListWhatIsWrong() throws Exception {
        login("tienda1", "clave123");
        // depositForm fills a valid form with reference "R"; the next lines overwrite the amount
        // and hour with values that fail the checks.
        NotificacionPagoActivity notify = MoneyJobsTest.depositForm("R");
        type(notify, R.id.amount, "99.5");
        type(notify, R.id.horaDeposito, "00:00");
        click(notify, R.id.AceptBtn);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each failed check becomes one line starting with ">": amount under 100, the reference
        // "R", and the hour 00:00.
        assertTrue(texts(error.getWindow().getDecorView()).contains("\n>Monto mínimo 100\n>Referencia invalida\n>Hora invalida"));
        // The form keeps what the user typed after the error dialog appears.
        assertEquals("99.5", ((TextView) notify.findViewById(R.id.amount)).getText().toString());
    }
}
