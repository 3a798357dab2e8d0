/*
 * Lets the user search clients through a SOAP web service and pick one to transfer to, and offers
 * a dialog that dials a code built from an amount, a phone number and a PIN. A search copies the
 * query into a ClientSearchTask and runs it on a new thread. The task posts itself back to the
 * activity's handler with what 0 and the raw XML response, or with what 1 and an error string. On
 * the UI thread the handler then calls showClients or showError. showClients parses the XML with
 * the nested Client parser and binds the list through ClientAdapter, and a row tap opens
 * TraspasoActivity for that client.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import brisabex.recargat.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import common.util.HttpClientFactory;

public class SelectClientActivity extends Activity {

    // UI handler
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_client);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // The default title is used when the Platform enum has a single value; with two or more
        // values the current platform's name replaces the prefix.
        String title = "Traspaso: Seleccion de cliente";
        if (ATRecargaApp.Platform.values().length > 1) {
            String pn = ATRecargaApp.getInstance().platform.toString();
            title = pn + ": Seleccion de cliente";
        }
        setTitle(title);

        // onCreate runs on the UI thread, so this handler is bound to the UI looper and lets the
        // background search task hand its result back where views may be touched; msg.obj is
        // always the task itself, read for result or error.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ClientSearchTask task = (ClientSearchTask) msg.obj;
                switch (msg.what) {
                    case 0:
                        showClients(task.result);
                        break;
                    case 1:
                        showError(task.error);
                        break;
                }
            }
        };

        EditText  inputSearch = findViewById(R.id.inputSearch);
        // Restores the query from the previous search, which searchClients stores on the
        // application object, so reopening the screen keeps the text.
        inputSearch.setText(((ATRecargaApp)getApplication()).lastClientSearch);
        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchClients();
                    return true;
                }
                return false;
            }
        });

        // Validar que sea Recargat
        try{
            // The button is hidden when the app flag isRunningLL is false; a missing view or any
            // other failure is ignored and leaves the button as it is.
            Button traspasoUSSD = findViewById(R.id.traspasoUssd);
            if(!ATRecargaApp.getInstance().isRunningLL) // no recargat
                traspasoUSSD.setVisibility(View.GONE);
        }catch(Exception e){
            // skip
        }

        loadIconFont();
    }


    /**
     * Builds a three-field form (cell, amount, PIN) in code and, on accept, dials the composed
     * code with ACTION_CALL; invalid input simply closes the dialog without dialing.
     */
    public void OnClickOpenPopupTraspasarUssd(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Traspaso USSD");
        builder.setMessage("Ingrese datos");

        // Set up the input
        LinearLayout lay = new LinearLayout(this);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setLayoutParams(ll);
        lay.setGravity(Gravity.CLIP_VERTICAL);
        lay.setPadding(2, 2, 2, 2);

        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the cell field at 10 characters, which matches the exact length the accept handler
        // requires.
        FilterArray[0] = new InputFilter.LengthFilter(10);

        TextView tvCel = new TextView(this);
        tvCel.setText(("Celular"));
        final EditText etCel = new EditText(this);
        etCel.setInputType(InputType.TYPE_CLASS_PHONE);
        etCel.setFilters(FilterArray);

        TextView tvmonto = new TextView(this);
        tvmonto.setText(("Monto"));
        final EditText etMonto = new EditText(this);
        etMonto.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView tvPin = new TextView(this);
        tvPin.setText(("PIN"));
        final EditText etPin = new EditText(this);
        etPin.setInputType(InputType.TYPE_CLASS_PHONE);

        LinearLayout.LayoutParams buxoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buxoParam.bottomMargin = 5;

        lay.addView(tvCel, buxoParam);
        lay.addView(etCel, buxoParam);

        lay.addView(tvmonto, buxoParam);
        lay.addView(etMonto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        lay.addView(tvPin, buxoParam);
        lay.addView(etPin, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(lay);

        // Set up the buttons
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // An empty or non-numeric amount makes parseInt throw, and the catch below
                    // drops the request silently.
                    int Monto = Integer.parseInt(etMonto.getText().toString());
                    // Dials only when the cell has exactly 10 characters, the PIN is non-empty and
                    // the amount is positive; e.g. amount 50 with a 10-digit cell and PIN 1234
                    // passes, amount 0 does not.
                    if (etCel.getText().length() == 10 && etPin.getText().length() != 0 && Monto > 0) {
                        // The '#' is percent-encoded (to %23) because a raw '#' in a tel: URI
                        // would be read as a fragment and cut off the end of the code.
                        String ussd = Uri.encode("#");
                        ussd = "*109*4*" + Monto + "*" + etCel.getText() + "*" + etPin.getText() + ussd;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                        startActivityForResult(intent, 1);
                    }

                } catch (Exception E) {

                }
            }
        });
        builder.setNegativeButton(R.string.cancelar, null);


        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception E) {
        }

    }

    public void OnClickSearchCLiente(View v) {
        searchClients();
    }

    /**
     * Plain record for one client plus a pull parser for the service's XML response; fields keep
     * their defaults (0, empty, 0.0) when a tag is absent.
     */
    static class Client {
        public int id = 0;
        public String name = "";
        public Double balance = 0.0;
        public String phone = "";


        private static final String NAMESPACE = null;

        /**
         * Scans start tags until it meets an error code, a message or the client list. A "message"
         * tag ends parsing with an empty list unless the error code read so far is 0, so a message
         * before any error tag (error still -1) also yields nothing. A "lista" tag hands off to
         * parseClientList and its result is returned at once. The stream is closed in every case.
         */
        private static List<Client> parseClients(InputStream in) throws XmlPullParserException, IOException {

            List items = new ArrayList();

            try {

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);

                // -1 marks that no error tag has been read yet.
                int error = -1;

                while (parser.next() != XmlPullParser.END_DOCUMENT) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }


                    String name = parser.getName();
                    if (name.equals("error")) {
                        error = Integer.parseInt(readTextTag(parser, "error"));
                    } else if (name.equals("message")) {
                        if (error != 0)
                            return items;
                    } else if (name.equals("lista")) {
                        return parseClientList(parser);
                    }
                }


                return items;
            }
            finally {
                // Closes the stream even when parsing throws, on the early returns as well.
                in.close();
            }

        }

        public static List<Client> parse(String xmlData) throws  IOException, XmlPullParserException {
            // Encodes as UTF-8 and lets the parser detect the encoding, since null is passed as
            // the input encoding.
            InputStream in = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
            return parseClients(in);
        }

        /**
         * Must be called with the parser on the Client start tag; known children fill the fields
         * and anything else is skipped whole, so the loop stops on the Client end tag. Non-numeric
         * ID or balance text throws NumberFormatException.
         */
        private static Client parseClient(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Client");
            Client st =  new Client();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name.equals("ID")) {
                    st.id = Integer.parseInt(readTextTag(parser, "ID"));
                } else if (name.equals("nombre")) {
                    st.name = readTextTag(parser, "nombre");
                } else if (name.equals("telefono")) {
                    st.phone = readTextTag(parser, "telefono");
                } else if (name.equals("balance")) {
                    st.balance = Double.parseDouble(readTextTag(parser, "balance"));
                } else {
                    skip(parser);
                }
            }
            return st;
        }


        /**
         * Checks that the parser sits on the named start tag, reads its text, and requires the
         * matching end tag, leaving the parser there for the caller's loop.
         */
        private static String readTextTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
            String title = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
            return title;
        }

        /**
         * Collects a Client for each Client child of lista, skipping other children, and stops at
         * lista's end tag.
         */
        private static List<Client> parseClientList(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<Client> entries = new ArrayList<Client>();
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "lista");


            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                // Starts by looking for the entry tag
                if (name.equals("Client")) {
                    entries.add(parseClient(parser));
                } else {
                    skip(parser);
                }
            }
            return entries;
        }

        /**
         * If the next event is text it is taken and the parser moves to the following tag; for an
         * empty element such as <nombre/> the next event is already the end tag, so "" is returned
         * and readTextTag's end-tag check still holds.
         */
        private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes the current element with all its descendants by counting depth; for <a><b/></a>
         * starting on a, depth goes 1, 2, 1, 0 and the parser stops on a's end tag.
         */
        private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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

    /**
     * Binds the parsed clients to rows of the client_item layout; the item id is simply the
     * position.
     */
    static class ClientAdapter extends BaseAdapter {
        Context context;
        List<Client> clients;

        private LayoutInflater inflater=null;

        public ClientAdapter(Context context, List<Client> results) {
            this.context = context;
            clients = results;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return clients.size();
        }

        @Override
        public Object getItem(int position) {
            return clients.get(position);
        }

       @Override
        public long getItemId(int position) {
            return position;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;
            Client client = clients.get(position);

            // Reuses a recycled row when one is given, and every field is rewritten below so no
            // stale values remain.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.client_item, null);
            } else {
                rowView = convertView;
            }

            TextView clientName = rowView.findViewById(R.id.client_name);
            clientName.setText(client.name);

            TextView  balanceView = rowView.findViewById(R.id.client_balance);
            // The balance is concatenated as a Double, so 10 shows as "Saldo $10.0" and 12.5 as
            // "Saldo $12.5".
            balanceView.setText("Saldo $" + client.balance);

            TextView clientPhone = rowView.findViewById(R.id.client_phone);
            clientPhone.setText("Telefono :" + client.phone);

            TextView clientId = rowView.findViewById(R.id.client_id);
            clientId.setText("ID cliente: " + client.id);

            return rowView;
        }
    }

    /**
     * Background search: sends the SOAP request, stores either the response body in result or a
     * prefixed message in error, and posts itself to the activity's handler with what 0 or 1
     * respectively.
     */
    class ClientSearchTask implements Runnable {
        public String error = "";
        public String result = "";
        public String clientName = "";
        public int pageSize = 10;
        public int page = 1;

        private SelectClientActivity activity;

        public ClientSearchTask(SelectClientActivity act) {
            activity = act;
        }

        public void run() {
            try {
                String url = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.getInstance().platform);
                DefaultHttpClient client = HttpClientFactory.createClient();
                HttpPost httppost = new HttpPost(url);


                // User name, password and search text are HTML-encoded so characters such as & or
                // < cannot break the XML envelope.
                String req = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<GetClientList xmlns=\"http://recargas.example/\">" +
                    "<req><AuthenticationId>" + TextUtils.htmlEncode(((ATRecargaApp)activity.getApplication()).userName) + "</AuthenticationId>" +
                    "<AuthenticationPassword>" +  TextUtils.htmlEncode(((ATRecargaApp)activity.getApplication()).password) + "</AuthenticationPassword>" +
                    "<clientName>" + TextUtils.htmlEncode(clientName) + "</clientName>" +
                    "<page>" + page + "</page>" +
                    "<pageSize>" + pageSize + "</pageSize>" +
                    "</req></GetClientList></soap12:Body></soap12:Envelope>";

                StringEntity se = new StringEntity(req, "UTF-8");
                se.setContentType("application/soap+xml");
                httppost.setEntity(se);

                // The whole response body is kept as a string; parsing happens later on the UI
                // thread in showClients.
                result = EntityUtils.toString(client.execute(httppost).getEntity());
                activity.handler.obtainMessage(0, this).sendToTarget();

            } catch (ClientProtocolException ex) {
                // Each failure type gets its own prefix in the toast text; the general catch also
                // covers failures such as a bad URL or client creation.
                error = "ClientProtocolException:" + ex.getMessage();
                activity.handler.obtainMessage(1, this).sendToTarget();
            } catch (IOException ex) {
                error = "IOException:" + ex.getMessage();
                activity.handler.obtainMessage(1, this).sendToTarget();
            } catch (Exception ex) {
                error = "Exception:" + ex.getMessage();
                activity.handler.obtainMessage(1, this).sendToTarget();
            }
        }
    }

    /**
     * Hides the search box and shows the progress bar before starting the thread; showClients and
     * showError restore both, and the catch restores them if the thread cannot be started.
     */
    private void searchClients() {
        EditText input = findViewById(R.id.inputSearch);
        input.setVisibility(View.GONE);
        showProgress();
        try {
            ClientSearchTask task = new ClientSearchTask(this);
            task.clientName = input.getText().toString();
            // These override the task defaults of page 1 and size 10 for this screen.
            task.page = 0;
            task.pageSize = 20;
            ((ATRecargaApp) getApplication()).lastClientSearch = task.clientName;
            Thread t = new Thread(task);
            t.start();
        }
        catch (Exception ex) {
            hideProgress();
            input.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread with the raw response; on success it binds the list and returns early,
     * otherwise the parse error message is shown as a toast.
     */
    private void showClients(String xmlResponse) {

        hideProgress();
        final EditText  input = findViewById(R.id.inputSearch);
        input.setVisibility(View.VISIBLE);

        String err = "";
        try {
            List<Client> results = Client.parse(xmlResponse);
            ClientAdapter adapter = new ClientAdapter(this, results);

            ListView resultsListView = findViewById(R.id.client_list_view);
            resultsListView.setAdapter(adapter);
            resultsListView.setOnItemClickListener(new ClientClickListener(this));

            // The keyboard is hidden only when at least one client was found, so an empty result
            // leaves it up for another query.
            if(adapter.getCount()>0)
               // Para que se juegue con teclado
              ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);

            return;
        }
        catch (XmlPullParserException pex)
        {
            err = pex.getMessage();
        }
        catch (IOException ex)
        {
            err = ex.getMessage();
        }

        Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the transfer screen for the tapped client, passing name, phone and the numeric id as
     * string extras.
     */
    class ClientClickListener implements AdapterView.OnItemClickListener {

        SelectClientActivity activity;

        public ClientClickListener(SelectClientActivity act) {
            activity = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Client client = (Client) (parent.getItemAtPosition(position));
            Intent intent = new Intent(activity, TraspasoActivity.class);
            intent.putExtra("name", client.name);
            intent.putExtra("phone", client.phone);
            intent.putExtra("id", "" + client.id);
            startActivity(intent);
        }
    }

    private void showProgress() {
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
    }

    /**
     * Restores the search box and hides the progress bar, as showClients does, before showing the
     * error text.
     */
    private void showError(String error) {
        hideProgress();
        findViewById(R.id.inputSearch).setVisibility(View.VISIBLE);
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Load icon font
     */
    private void loadIconFont() {
        // The search button's text is drawn with this icon font, so its characters render as
        // glyphs from the font.
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/fontawesome-webfont.ttf");
        TextView txtBtnSearch = findViewById(R.id.inputSearchBtn);
        txtBtnSearch.setTypeface(font);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_client, menu);
        return true;
    }
}
