/*
 * Sends a transfer of a whole-number amount with a reference to the client whose id arrives in the
 * launching intent. The button handler validates both fields, hides the button and shows progress,
 * then starts a TransferTask with the values copied into it. The task builds a SOAP 1.2 Traspaso
 * request by hand, posts it on a worker thread and sends either the raw reply or an error text to
 * the handler. The handler reads returnCode and message from the reply and restores the button.
 * When the app's bolsa is "xCarrier", an operator spinner is filled and the chosen operator's id
 * is sent too.
 */
package brisabex.darc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import common.util.HttpClientFactory;
import common.util.XmlHelper;

import brisabex.recargat.R;

public class TraspasoActivity extends Activity {

    /**
     * Read from the intent's "id" extra on first launch, or from saved state after recreation;
     * copied into every TransferTask.
     */
    public int clientId;

    /**
     * Receives what 0 with the server's reply and what 1 with an error text; both carry the
     * TransferTask as obj.
     */
    Handler handler;

    private void setupOperatorSpinner() {
        ATRecargaApp app = (ATRecargaApp) this.getApplication();
        // Only in "xCarrier" mode is the spinner shown and filled; otherwise it is left as the
        // layout defines it.
        boolean hasCarriers = app.bolsa.equals("xCarrier");
        if (!hasCarriers) {
            return;
        }
        Spinner carrierSpinner = (Spinner) findViewById(R.id.traspaso_operator);
        carrierSpinner.setVisibility(View.VISIBLE);
        List<String> carrierList = new ArrayList<String>();

        // Spinner entries follow the order of getCarriers, using each carrier's operatorName.
        for (int i = 0; i < app.getCarriers().size(); i++) {
            carrierList.add(app.getCarriers().get(i).operatorName);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carrierList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carrierSpinner.setAdapter(dataAdapter);
    }

    private void hideProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
    }

    private void showError(String message) {
        // Like handleResponse, this brings back the button hidden while the request ran.
        hideProgress();
        Button button = (Button) findViewById(R.id.traspaso_aplicar);
        button.setVisibility(View.VISIBLE);

        showMessage(message, 2);

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void handleResponse(String response) {
        hideProgress();
        Button button = (Button) findViewById(R.id.traspaso_aplicar);
        button.setVisibility(View.VISIBLE);

        try {
            // A missing or non-numeric returnCode throws into the catch below, which shows the raw
            // reply in a toast.
            int xmlReturnCode = Integer.parseInt(XmlHelper.getTagValue(response, "returnCode"));
            String xmlMessage = XmlHelper.getTagValue(response, "message");
            // Code 0 means success: both inputs are cleared so the same transfer is not resent by
            // accident. Any other code shows the server's message in red.
            if (xmlReturnCode == 0) {
                TextView v = (TextView) findViewById(R.id.traspaso_monto);
                v.setText("");
                v = (TextView) findViewById(R.id.traspaso_referencia);
                v.setText("");
                showMessage("Traspaso Exitoso.", 1);
            } else {
                showMessage(xmlMessage, 2);
            }
        } catch (Exception e1) {
            Toast.makeText(this, "Respuesta invalida: " + response, Toast.LENGTH_LONG).show();
        }
    }

    // responseType: 0 = neutral, 2 = error, anything else = success
    private void showMessage(String message, int responseType) {

        // Made visible on every call, so the first message also reveals the view.
        final TextView showErrorMessage = (TextView) findViewById(R.id.errorMessage);
        String color = "#5C5E4E"; // gray
        if (responseType == 2) {
            color = "#471824";  // red
        } else if (responseType != 0) {
            color = "#2D4D3C"; // green
        }

        showErrorMessage.setVisibility(View.VISIBLE);
        showErrorMessage.setTextColor(Color.parseColor(color));
        showErrorMessage.setText(message);
    }

    private void showProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void OnClickTraspasar(View view) {

        // Verify amount is correct
        final int amount;
        final TextView amountTextView = (TextView) findViewById(R.id.traspaso_monto);
        try {
            // Only whole numbers pass; an empty field or "12.5" fails here.
            amount = Integer.parseInt(amountTextView.getText().toString());
        } catch (Exception e1) {
            amountTextView.requestFocus();
            String warningMessage = "Revise monto ingresado";
            showMessage(warningMessage, 2);
            return;
        }


        // Verify reference
        final TextView referenceTextView = (TextView) findViewById(R.id.traspaso_referencia);
        try {
            // The trimmed text is written back, so the field shows exactly what will be sent.
            referenceTextView.setText(referenceTextView.getText().toString().trim());
            if (referenceTextView.getText().toString().length() == 0) {
                referenceTextView.requestFocus();
                String warningMessage = "Ingrese un valor en la referencia.";
                showMessage(warningMessage, 2);
                return;
            }
        } catch (Exception e1) {
            referenceTextView.requestFocus();
            String warningMessage = "Revise referencia.";
            showMessage(warningMessage, 2);
            return;
        }

        final ATRecargaApp app = (ATRecargaApp) this.getApplication();

        showProgress(); // Open progressBar
        showMessage("Procesando...", 0);
        final Button button = (Button) findViewById(R.id.traspaso_aplicar);
        // The button stays hidden until the handler or the catch below restores it, so a second
        // transfer cannot start meanwhile.
        button.setVisibility(View.GONE);


        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((TextView) findViewById(R.id.traspaso_referencia)).getWindowToken(), 0);
            imm.hideSoftInputFromWindow(((TextView) findViewById(R.id.traspaso_monto)).getWindowToken(), 0);

            // All task fields are set before the thread starts; bankId is always 0 and operatorId
            // stays 0 unless in "xCarrier" mode.
            TransferTask task = new TransferTask(this);
            task.amount = amount;
            task.bankId = 0;
            task.clientId = clientId;
            task.reference = referenceTextView.getText().toString();
            if (app.bolsa.equals("xCarrier")) {
                // The spinner's selected operator name is looked up to get its operatorId; any
                // exception here, such as no selection, is caught below.
                task.operatorId = app.findCarrierByCode(((Spinner) findViewById(R.id.traspaso_operator)).getSelectedItem().toString()).operatorId;
            }
            Thread thread = new Thread(task);
            thread.start();
        } catch (Exception e) {
            // The task never started, so the UI is restored here instead of by the handler.
            hideProgress();
            button.setVisibility(View.VISIBLE);
            showMessage("Error procesando solicitud. Revise datos ingresados.!", 2);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traspaso);

        this.setTitle("TRASPASO");

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Must follow setContentView, since it looks up the spinner.
        setupOperatorSpinner();


        String name = "";

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                name = extras.getString("name");
                // The id extra is a string and is parsed here; a missing or non-numeric value
                // throws during onCreate.
                clientId = Integer.parseInt(extras.getString("id"));
                TextView title = (TextView) findViewById(R.id.traspaso_title);
                title.setText("Cliente:\n" + name);
            }
        } else {
            clientId = savedInstanceState.getInt("clientId");
        }

        // Created after the UI setup; a task can only be started by the button, so the handler
        // exists before any message is sent.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                TransferTask task = (TransferTask) msg.obj;
                if (msg.what == 0) {
                    handleResponse(task.response);
                } else if (msg.what == 1) {
                    showError(task.errorMessage);
                }
            }
        };
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the client id so the recreated activity sends to the same client.
        outState.putInt("clientId", clientId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.traspaso, menu);
        return true;
    }

    /**
     * Runs on a worker thread. The UI thread fills the request fields before start; response and
     * errorMessage are written here and read by the handler after the message arrives.
     */
    class TransferTask implements Runnable {
        public String errorMessage = "";
        public String response = "";
        public int clientId = 0;
        public int amount = 0;
        public String reference = "";
        public int bankId = 0;
        public int operatorId = 0;
        private TraspasoActivity activity;

        public TransferTask(TraspasoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Unlike the transactions query, only the app's current platform is contacted.
                String url = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.getInstance().platform);
                HttpClient httpClient = HttpClientFactory.createClient();
                HttpPost httpPost = new HttpPost(url);

                try {
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
                    xml += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                            + " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
                    xml += "<soap12:Body>";
                    xml += "<Traspaso xmlns=\"http://topup.example/\">";
                    xml += "<req>";

                    // Text values are escaped with htmlEncode so characters like < or & cannot
                    // break the XML; numeric fields are inserted directly.
                    xml += "<AuthenticationId>" + TextUtils.htmlEncode(((ATRecargaApp) activity.getApplication()).userName) + "</AuthenticationId>";
                    xml += "<AuthenticationPassword>" + TextUtils.htmlEncode(((ATRecargaApp) activity.getApplication()).password) + "</AuthenticationPassword>";
                    xml += "<FK_entities>" + clientId + "</FK_entities>";
                    xml += "<amount>" + amount + "</amount>";
                    xml += "<referencia>" + TextUtils.htmlEncode(reference) + "</referencia>";
                    xml += "<FK_banks>" + bankId + "</FK_banks>";
                    xml += "<operator_id>" + operatorId + "</operator_id>";

                    xml += "</req>";
                    xml += "</Traspaso>";
                    xml += "</soap12:Body>";
                    xml += "</soap12:Envelope>";

                    StringEntity xmlEntity = new StringEntity(xml, "UTF-8");
                    // UTF-8 matches the encoding the declaration states, and application/soap+xml
                    // is the SOAP 1.2 media type.
                    xmlEntity.setContentType("application/soap+xml");

                    httpPost.setEntity(xmlEntity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // The HTTP status is not checked, so any body received here goes to
                    // handleResponse as a reply.
                    this.response = EntityUtils.toString(httpEntity);
                    // If ok
                    Message m = activity.handler.obtainMessage(0, this);
                    m.sendToTarget();

                } catch (ClientProtocolException e1) {
                    errorMessage = "ClientProtocolException:" + e1.getMessage();
                    // If not ok
                    Message m = activity.handler.obtainMessage(1, this);
                    m.sendToTarget();
                } catch (IOException e1) {
                    errorMessage = "IOException:" + e1.getMessage();
                    // If not ok
                    Message m = activity.handler.obtainMessage(1, this);
                    m.sendToTarget();
                }
            } catch (Exception e) {
                // Catches failures outside the inner try, such as getting the URL or creating the
                // client, and runtime exceptions from the request itself.
                errorMessage = "Exception:" + e.getMessage();
                // If not ok
                Message m = activity.handler.obtainMessage(1, this);
                m.sendToTarget();
            }
        }
    }
}
