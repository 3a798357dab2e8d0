/*
 * Shows one day's transactions in a list. The year, month and day fields pick the date, and each
 * query runs on a worker thread. The query asks every platform's SOAP service for that date,
 * parses the XML reply into Transaction objects, and posts itself to the handler on the main
 * thread. The handler drops any result that is not from the most recent query. Otherwise it
 * refills the adapter, appends a total row and swaps the progress bar back for the buttons. Every
 * date control first sets the three date fields, then calls OnClickDoQuery.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import common.util.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import brisabex.recargat.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity for displaying transactions query
 */
public class TransactionsActivity extends Activity {

    /**
     * Created in onCreate on the main looper; worker threads post query results here, so no query
     * may start before onCreate has run.
     */
    Handler handler = null;

    /**
     * Built once in onCreate and kept for the activity's life; it is attached to the list only
     * after a query succeeds.
     */
    private TransactionAdapter adapter;
    /**
     * The query started most recently. A slower earlier query that finishes later is ignored by
     * the handler, so it cannot overwrite newer results.
     */
    private TransactionQuery currentQuery;

    /**
     * Calendar-style fields: month is zero-based (0 is January), which is what DatePickerDialog
     * and Calendar.set take. The SOAP request adds 1 when formatting.
     */
    private int year;
    private int month;
    private int day;

    /**
     * When false, showControls leaves the change-date button hidden after a query ends, while
     * showLoading hides it regardless.
     */
    private boolean showChangeDate = true;

    /**
     * Passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_DIALOG_ID = 999;

    public TransactionsActivity() {
    }


    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        // the callback received when the user "sets" the date in the dialog
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // Setting a date in the picker stores it, relabels the button and starts a query at
            // once.
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            updateDateButton();
            OnClickDoQuery(null);
        }
    };

    /**
     * Each call starts a new thread. An earlier thread still running is not stopped, but its
     * result is discarded because currentQuery no longer points to it.
     */
    public void OnClickDoQuery(View v) {
        ListView listView;
        listView = (ListView) findViewById(R.id.TransactionsListView);
        // Clearing the adapter blanks the list while loading; showResults relies on this null to
        // know it must reattach the adapter.
        listView.setAdapter(null);
        showLoading();

        try {
            TransactionQuery query = new TransactionQuery(this);
            currentQuery = query;
            Thread thread = new Thread(query);
            thread.start();
        } catch (Exception e) {
            // If the query cannot be started, the controls come back so the user can retry.
            showControls();
        }

    }

    public void OnClickDoQueryAyer(View v) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so on the first of a month this yields
        // the last day of the previous month.
        cal.add(Calendar.DATE, -1);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        updateDateButton();
        OnClickDoQuery(v);
    }

    public void OnClickDoQueryHoy(View v) {
        // Resets the date fields to the device's current day before querying.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        updateDateButton();
        OnClickDoQuery(v);
    }

    public void OnClickSetDate(View v) {
        // Activity.showDialog builds the dialog through onCreateDialog on first use and shows that
        // same dialog on later calls.
        showDialog(DATE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // The picker opens on the date currently held in the fields; any other id yields
                // null.
                return new DatePickerDialog(this, dateListener, year, month, day);
        }
        return null;
    }


    private void showControls() {
        // Undoes showLoading; used after both success and failure.
        findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
        findViewById(R.id.QueryTransactions).setVisibility(View.VISIBLE);
        findViewById(R.id.QueryTransactionsAyer).setVisibility(View.VISIBLE);
        if (showChangeDate) {
            findViewById(R.id.btnChangeDate).setVisibility(View.VISIBLE);
        }
    }

    private void showResults() {
        showControls();

        ListView list = (ListView) findViewById(R.id.TransactionsListView);
        // A null adapter means OnClickDoQuery detached it for this query, so it is attached again;
        // otherwise notifying the already attached adapter redraws the rows.
        if (list.getAdapter() == null) {
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void showLoading() {
        // Hides every button that could start another query while one is loading.
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.QueryTransactions).setVisibility(View.INVISIBLE);
        findViewById(R.id.QueryTransactionsAyer).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnChangeDate).setVisibility(View.INVISIBLE);
    }

    public void updateDateButton() {

        Calendar c = Calendar.getInstance();
        // Calendar.set keeps the current time of day; only the month name is taken from the
        // resulting date.
        c.set(year, month, day);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
        String formatted = monthFormat.format(c.getTime());

        Button btn = (Button) findViewById(R.id.btnChangeDate);
        // Day is not zero-padded and the month name follows the default locale. For example, month
        // field 2 and day 5 give the locale's short name for March, then "-5-", then the year and
        // a trailing space.
        btn.setText(formatted + "-" + day + "-" + year + " ");

    }

    public void onQueryError(String msg) {
        // Restores the buttons but keeps the list empty, since OnClickDoQuery already detached the
        // adapter.
        showControls();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    public void initDate() {
        // Sets the fields to today; the button label is refreshed separately by updateDateButton.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before updateDateButton, which looks up the date button.
        setContentView(R.layout.activity_transactions);

        // Affects AppCompat components app-wide, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // initialize month, year, day from current date 
        initDate();
        updateDateButton();

        // initialize Transaction Adapter
        ArrayList<Transaction> transactionArrayAux = new ArrayList<Transaction>();
        // The adapter keeps this list and mutates it in place through clear, addAll and
        // addSummary.
        adapter = new TransactionAdapter(getApplicationContext(), transactionArrayAux);

        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message what 1 means at least one platform answered; 0 means all failed and
                // errorMessage holds the last failure.
                TransactionQuery query = (TransactionQuery) msg.obj;
                if (query != currentQuery)
                    return;
                if (msg.what == 1) {
                    // The order matters: the old rows are cleared, then all platforms' rows are
                    // added, and the total row is appended last so it sums only the new rows.
                    adapter.clear();
                    adapter.addAll(query.transactions);
                    adapter.addSummary();
                    showResults();
                } else if (msg.what == 0) {
                    onQueryError(query.errorMessage);
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transactions, menu);
        return true;
    }

    @Override
    public void onRestart() {

        // Returning to this activity reruns the query for the date already chosen.
        super.onRestart();
        updateDateButton();
        OnClickDoQuery(this.findViewById(R.id.QueryTransactions));

    }

    /**
     * Runs on a worker thread. It fills transactions and errorMessage there; the handler reads
     * them only after the message posted at the end of run arrives.
     */
    class TransactionQuery implements Runnable {
        public String errorMessage = "";
        public List<Transaction> transactions = new ArrayList<Transaction>();
        private TransactionsActivity activity;

        public TransactionQuery(TransactionsActivity activity) {
            this.activity = activity;
        }

        /**
         * Adds this platform's rows to the shared transactions list, so results from all platforms
         * accumulate. It returns true only when a reply containing <root> was parsed. Each failure
         * overwrites errorMessage, so the last failing platform's message is the one reported.
         */
        private boolean queryPlatform(ATRecargaApp.Platform platform) {
            boolean ok = false;

            try {
                String nameSpace = "http://topup.example/";
                String soapResponse = "";
                String serviceUrl = ATRecargaApp.getInstance().getWsUrl(platform);
                String methodName = "GetTransactions";
                SoapObject request = new SoapObject(nameSpace, methodName);

                String user = ((ATRecargaApp) activity.getApplication()).userName;
                String password = ((ATRecargaApp) activity.getApplication()).password;
                // For example, day 7 with month field 0 gives "07/01/" followed by the four-digit
                // year.
                String dateStr = String.format("%02d/%02d/%04d", activity.day, activity.month + 1, activity.year);
                request.addProperty("user", user);
                request.addProperty("password", password);
                request.addProperty("ddMMyyyy", dateStr);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                // Makes ksoap2 encode the request in the style .NET services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpClientFactory.configure();
                HttpTransportSE transport = new HttpTransportSE(serviceUrl);
                transport.call(nameSpace + methodName, envelope);
                // A reply that is not a simple value fails this cast, and the exception is caught
                // below.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                soapResponse = response.toString();

                // A reply without a <root> element is treated as a rejected account, not as an
                // empty day.
                if (soapResponse.contains("<root>")) {
                    List<Transaction> newList = Transaction.parse(soapResponse);
                    // Rows are added only after the whole reply parsed, so a bad row adds nothing
                    // from this platform.
                    transactions.addAll(newList);
                    ok = true;
                } else {
                    errorMessage = "Cuenta de usuario invalida";
                }
            } catch (Exception e) {
                // The exception's own message becomes the text shown in the toast.
                errorMessage = e.getMessage();
            }
            return ok;
        }

        @Override
        public void run() {
            boolean success = false;

            // Every platform is always queried, even after one succeeds, so rows from all of them
            // are collected; success is true if any platform answered.
            for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()) {
                success |= queryPlatform(platform);
            }

            // report success if any platform answered, otherwise the error message
            activity.handler.obtainMessage(success ? 1 : 0, this).sendToTarget();
        }

    }

    /**
     * Binds Transaction rows to the list. The list passed to the constructor is the one it reads
     * and changes.
     */
    static class TransactionAdapter extends BaseAdapter {

        Context context;
        List<Transaction> transactions;
        /**
         * Static, so each new adapter replaces the inflater shared by all instances.
         */
        private static LayoutInflater inflater = null;

        public TransactionAdapter(Context context,
                                  List<Transaction> transactionsAux) {
            this.context = context;
            transactions = transactionsAux;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends a row holding the total of EXITO and PENDIENTE amounts, with their count stored
         * in cellNumber. For example, rows of 10 EXITO, 20 FRACASO and 5 PENDIENTE give amount
         * 15.0 and cellNumber "2". Its empty result is what makes getView draw it as the total
         * row.
         */
        public void addSummary() {
            Transaction summary = new Transaction();
            summary.amount = 0;
            int goodTransactions = 0;
            for (Transaction t : transactions) {
                if (t.result.equals("EXITO") || t.result.equals("PENDIENTE")) {
                    goodTransactions++;
                    summary.amount += t.amount;
                }
            }
            summary.authCode = "";
            summary.cellNumber = "" + goodTransactions;
            summary.company = "TOTAL";
            summary.comments = "";
            summary.date = "";
            summary.id = 0;
            summary.result = "";
            summary.user = "";
            transactions.add(summary);
        }

        public void clear() {
            transactions.clear();
        }

        public void addAll(List<Transaction> newList) {
            transactions.addAll(newList);
        }

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position serves as the id; ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView is reused whenever the list supplies one; a fresh row is
            // inflated only otherwise.
            Transaction transaction = transactions.get(position);

            View vi = convertView;
            int color = Color.rgb(0, 0, 0);
            // Starts true: any result other than the three known ones, including the empty result
            // of the total row, is drawn black as a total, without cell or authorization text.
            Boolean isSummary = true;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.transaction_row, null);
            }

            if (transaction.result.equals("FRACASO")) {
                color = Color.rgb(255, 20, 20);
                isSummary = false;
            } else if (transaction.result.equals("EXITO")) {
                color = Color.rgb(20, 100, 20);
                isSummary = false;
            } else if (transaction.result.equals("PENDIENTE")) {
                color = Color.rgb(20, 20, 255);
                isSummary = false;
            }

            TextView tv = (TextView) vi.findViewById(R.id.tr_cia);
            tv.setText(transaction.company);
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_producto);
            tv.setText(transaction.productName);
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_cel);
            if (isSummary) {
                tv.setText("");
            } else {
                tv.setText(transaction.cellNumber);
            }
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_amount);
            // The float is concatenated as is, so 15 shows as "$15.0".
            tv.setText("$" + transaction.amount);
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_aut);
            if (isSummary) {
                tv.setText("");
            } else {
                tv.setText("Aut:" + transaction.authCode);
            }
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_comments);
            tv.setText(transaction.comments);
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_date);
            tv.setText(transaction.date);
            tv.setTextColor(color);
            tv = (TextView) vi.findViewById(R.id.tr_id);
            if (isSummary) {
                // For the total row, cellNumber carries the count of successful rows set in
                // addSummary.
                tv.setText("Exitosas: " + transaction.cellNumber);
            } else {
                tv.setText("ID de transaccion:" + transaction.id);
            }
            tv.setTextColor(color);

            return vi;
        }

    }

    /**
     * One transaction row; parse turns a <root> document of <tr> elements into a list of these.
     */
    static class Transaction {

        /**
         * A null namespace makes XmlPullParser.require skip the namespace check, matching tags by
         * name only.
         */
        private static final String NAMESPACE = null;

        public long id = 0;
        public String date = "";
        public String company = "";
        public String cellNumber = "";
        public float amount = 0;
        public String result = "";
        public String authCode = "";
        public String user = "";
        public String comments = "";
        public String productName = "";

        /**
         * Closes the stream in finally, even when parsing throws. nextTag moves past the XML
         * declaration and whitespace to the root start tag; a null input encoding lets the parser
         * detect it.
         */
        private static List<Transaction> parseStream(InputStream in) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                        false);
                parser.setInput(in, null);
                parser.nextTag();
                return readTransactions(parser);

            } finally {
                in.close();
            }

        }

        public static List<Transaction> parse(String xml) throws IOException, XmlPullParserException {
            // The string is encoded as UTF-8 bytes before parsing.
            InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            ;
            return parseStream(in);
        }

        /**
         * Must be called on the <root> start tag. Each <tr> is read fully and any other child is
         * skipped to its end tag, so the first END_TAG the loop meets is root's own.
         */
        private static List<Transaction> readTransactions(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<Transaction> transactions = new ArrayList<Transaction>();
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "root");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("tr")) {
                    transactions.add(readTransaction(parser));
                } else {
                    skipElement(parser);
                }
            }
            return transactions;
        }

        /**
         * After readText the parser sits on the element's end tag, whether the element had text or
         * was empty. A nested child element instead makes the second require throw.
         */
        private static String readTagText(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            String ret = "";
            parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
            ret = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
            return ret;
        }


        /**
         * Missing children keep their defaults and unknown ones are skipped. A non-numeric id or
         * amount, including empty text, throws NumberFormatException out of parse, failing the
         * whole platform's reply.
         */
        private static Transaction readTransaction(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "tr");
            Transaction transaction = new Transaction();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("id")) {
                    transaction.id = Long.parseLong(readTagText(parser, "id"));
                } else if (name.equals("date")) {
                    transaction.date = readTagText(parser, "date");
                } else if (name.equals("cia")) {
                    transaction.company = readTagText(parser, "cia");
                } else if (name.equals("pname")) {
                    transaction.productName = readTagText(parser, "pname");
                } else if (name.equals("cel")) {
                    transaction.cellNumber = readTagText(parser, "cel");
                } else if (name.equals("amount")) {
                    transaction.amount = Float.parseFloat(readTagText(parser, "amount"));
                } else if (name.equals("res")) {
                    transaction.result = readTagText(parser, "res");
                } else if (name.equals("aut")) {
                    transaction.authCode = readTagText(parser, "aut");
                } else if (name.equals("usr")) {
                    transaction.user = readTagText(parser, "usr");
                } else if (name.equals("comments")) {
                    transaction.comments = readTagText(parser, "comments");
                } else {
                    skipElement(parser);
                }
            }
            return transaction;
        }

        // Reads the text content of the current element.
        private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
            // An empty element makes next return END_TAG directly, so "" is returned with the
            // parser already on the end tag.
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes the current element and all its descendants, ending on its matching end tag.
         * For <a><b/></a>, depth goes 1 → 2 at <b>, 1 at </b> and 0 at </a>.
         */
        private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

    }

}
