/*
 * Runs a top-up transaction for the product held in the application object: the user enters or
 * scans an account, enters an amount when the product has no fixed one, confirms, and then watches
 * progress. There are two paths. On the direct path, OnClickAplicar confirms and starts a
 * TransactionTask on its own thread; that task calls the SOAP service and reports each step to the
 * handler, which updates the views and can open the FormPanel result dialog. On the form path,
 * used when the carrier's amount is "-1", FormPanel takes over the apply button, fetches and
 * renders a server-defined form, collects its values, performs the transaction with polling, shows
 * the result and can print a ticket over Bluetooth. The parts share app, accountType, handler and
 * form, and initHandler must run before any TransactionTask posts a message.
 */
package brisabex.darc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import common.util.AsyncTaskBase;
import common.util.BluetoothPrinter;
import common.util.HttpClientFactory;
import app.bluetooth.RegexInputFilter;
import app.bluetooth.ScannerLauncher;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brisabex.recargat.R;

/**
 * The layout and product are set up in onCreate; the remaining members react to button taps, scan
 * results and messages sent back from background work.
 */
public class DoTransactActivity extends Activity {

    /**
     * Stays null if the constructor in onCreate threw; OnClick_readBarCode swallows the resulting
     * exception, so the scan button then does nothing.
     */
    ScannerLauncher scanner;
    /**
     * Idle text of the apply button. OnClickCatalogoProductos compares the current text with it,
     * and OnClickAplicar restores it after a finished transaction has blanked the button.
     */
    private String applyLabel = "Aplicar Transacci\u00f3n";

    /**
     * Shows any status text, not just errors, in the errorMsg view; the handler uses it for
     * progress messages too. Exceptions are swallowed so a missing view never breaks a handler
     * callback.
     */
    private void showError(String msg) {
        try {
            TextView error = (TextView) findViewById(R.id.errorMsg);
            error.setText(msg);
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Shows either the progress bar or the apply button, never both, so the button cannot be
     * tapped again while a TransactionTask is running.
     */
    private void setLoading(Boolean isLoading) {
        try {
            if (isLoading) {
                ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
                progressBar1.setVisibility(View.VISIBLE);
                Button applyButton = (Button) findViewById(R.id.applyButton);
                applyButton.setVisibility(View.GONE);
            }
            else {
                ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
                progressBar1.setVisibility(View.GONE);
                Button applyButton = (Button) findViewById(R.id.applyButton);
                applyButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Returns true only when the permission can be used right now. Otherwise it starts an
     * asynchronous request, directly or after a rationale dialog, and returns false, so the caller
     * must stop and the user has to tap again once access is granted.
     */
    private boolean requestPermission(final String permission, String rationale, final int requestCode) {
        // Check the Android API Level.
        // Android runtime permissions are only available since API level 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Not necessary for API level lower than 23.
            return true;
        }

        // Check if permission has already been granted.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted before.
            return true;
        }

        // Check if we should also show a rationale for that permission.
        // Should be true if the permission has been denied before.
        if (shouldShowRequestPermissionRationale(permission)) {
            // Show an alert dialog with an additional rationale.
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setTitle("Permiso requerido")
                    .setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // requestPermissions exists only from API 23, so the version check is
                            // repeated inside the listener, where the compiler cannot see the
                            // earlier return.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{permission}, requestCode);
                            }
                        }
                    })
                    .setNegativeButton("Denegar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            // Permission has not been granted yet.
            requestPermissions(new String[]{permission}, requestCode);
        }
        // Reached whenever a request or rationale was started; the permission is not usable yet.
        return false;
    }

    /**
     * Validates before confirming. The trimmed account must match accountType.accountRegex in
     * full, and for a product whose amount is 0 the typed amount must parse to more than zero. For
     * example, "0" in the amount field fails, and an empty field makes Float.parseFloat throw,
     * which the catch turns into a silent return.
     */
    public void OnClickAplicar(View v) {

        final EditText accountText = (EditText) findViewById(R.id.accountEditText);
        final EditText accountText2 = (EditText) findViewById(R.id.account2EditText);
        final EditText montoText = (EditText) findViewById(R.id.montoEditText);
        try {
            // The account text is dimmed first and set back to black only after validation passes,
            // so a rejected entry stays visibly dimmed.
            accountText.setTextColor(Color.rgb(0xdb,0xb6,0xb6));
            // The trimmed text is written back into the field because TransactionTask reads the
            // account from the view again, so the confirmed value and the sent value match.
            accountText.setText(accountText.getText().toString().trim());
            String account = accountText.getText().toString();
            if(account==null||!account.matches(accountType.accountRegex)||(app.selectedProduct.amount==0.0f&&Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString())<=0.0f)) {
                Button applyButton = (Button) findViewById(R.id.applyButton);
                // An empty button label means a transaction has just finished (the handler blanks
                // it on TransactionDone and clears the account). A tap in that state fails
                // validation, restores the label and returns to the main activity.
                if(applyButton.getText().equals("")) {
                    applyButton.setText(applyLabel);
                    showError("");
                    startActivity(new Intent(this, ATRecargaApp.getInstance().mainActivityClass));
                }
                return;
            }
        }
        catch (Exception e) {
            return;
        }

        accountText.setTextColor(Color.BLACK);

        ATRecargaApp currentApp = ATRecargaApp.getInstance();
        // Both account fields give up the keyboard so it does not cover the confirmation dialog.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountText2.getWindowToken(), 0);

        // Only the positive button starts the work. The negative button hits no case in the
        // switch, so the dialog just closes and nothing is sent.
        AlertDialog.OnClickListener dialogListener = new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            showError("Realizando solicitud...");
                            setLoading(true);
                            // The task runs on a new plain thread and reports back only through
                            // handler messages; setLoading(true) has already hidden the apply
                            // button, so a second task cannot be started from it.
                            TransactionTask effective = new TransactionTask(DoTransactActivity.this);
                            new Thread(effective).start();
                        }
                        catch (Exception e) {
                            // If the thread cannot be started, the inputs are cleared so the user
                            // starts over.
                            accountText.setText("");
                            accountText2.setText("");
                            montoText.setText("");
                        }
                        break;
                }
            }
        };

        float montoAplicar = 0;
        float total = 0.0f;
        String confirmText = "Producto:"+app.selectedProduct.name;
        confirmText += "\n\r"+ accountType.accountName+": "+accountText.getText();
        // Uses the product's fixed amount when it is positive, otherwise the typed amount; for
        // example, a product amount of 0 with "150" typed gives 150.0.
        montoAplicar = currentApp.selectedProduct.amount>0 ? currentApp.selectedProduct.amount : Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString());
        confirmText += "\n\rMonto: "+montoAplicar;

        // Commission and total are shown only on the direct path (carrier amount not "-1") and
        // only when the product cost is positive; for example, cost 5 and amount 100 show a total
        // of 105.0.
        if(!app.findCarrierById(app.selectedProduct.operatorId).amount.equals("-1")&&currentApp.selectedProduct.cost>0) {
            confirmText += "\n\rComision (sugerida): "+(currentApp.selectedProduct.cost);
            total = currentApp.selectedProduct.cost + montoAplicar;
            confirmText += "\n\rTotal a pagar: "+total;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Confirmar")
                .setMessage(confirmText)
                .setPositiveButton("", dialogListener)
                .setNegativeButton("Cerrar", dialogListener);
        builder.show();
    }

    /**
     * Opens the product list only while the apply button shows applyLabel. After a finished
     * transaction the label is empty, so this stays blocked until OnClickAplicar restores it.
     */
    public void OnClickCatalogoProductos(View v) {
        Button applyButton = (Button) findViewById(R.id.applyButton);
        if(applyButton.getText().equals(applyLabel)) {
            startActivity(new Intent(this, ProductListActivity.class));
        }
    }

    /**
     * Asks for the camera first and returns if it is not granted yet; a completed scan comes back
     * to onActivityResult under request code 3000.
     */
    public void OnClick_readBarCode(View view) {
        if (!requestPermission(
                Manifest.permission.CAMERA, "Necesario para crear base de datos local", 1)) {
            return;
        }
        try {
            // Any failure here, including a scanner that was never created, is ignored.
            scanner.startScan(view, 3000);
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * The handler is bound to the looper of the calling thread, the main thread when called from
     * onCreate, so handleMessage may touch views. Message.what carries a MessageType ordinal and
     * obj carries the TransactionTask whose public fields are read.
     */
    public void initHandler() {
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message nextMessage)
            {
                // The ordinal is mapped back through values(), so the enum order is the contract
                // between sender and handler. printTicket sends ImpresionTerminada with a null
                // obj, which is fine only because that case never reads the task.
                DoTransactActivity.TransactionTask.MessageType messageType = DoTransactActivity.TransactionTask.MessageType.values()[nextMessage.what];
                // The task's fields are read when each message is handled, not when it was posted,
                // so they show the task's latest state.
                DoTransactActivity.TransactionTask transactionTask = (DoTransactActivity.TransactionTask) nextMessage.obj;
                switch(messageType) {
                    case Message:
                        showError(transactionTask.message);
                        break;
                    case ErrorMessage:
                        showError(transactionTask.message);
                        Toast.makeText(getApplicationContext(), transactionTask.message, Toast.LENGTH_SHORT).show();
                        break;
                    case TransactionDone:
                        showError(transactionTask.message);
                        // Each field is cleared in its own try so one missing view does not stop
                        // the others.
                        try {EditText account = (EditText) findViewById(R.id.accountEditText); account.setText("");} catch(Exception e) {;}
                        try {EditText account2 = (EditText) findViewById(R.id.account2EditText); account2.setText("");} catch(Exception e) {;}
                        try {EditText pass = (EditText) findViewById(R.id.passwordEditText); pass.setText("");} catch(Exception e) {;}

                        Button applyButton = (Button) findViewById(R.id.applyButton);
                        // The blank label marks the finished state that OnClickAplicar and
                        // OnClickCatalogoProductos check for.
                        applyButton.setText("");
                        setLoading(false);

                        // A result dialog is shown only for result codes 0 or 1, and only when a
                        // printer was present when the task was built (offline false).
                        if(transactionTask.resultCode==0||transactionTask.resultCode==1) {
                            if(!transactionTask.offline) {
                                // A FormPanel created here also takes over the apply button's
                                // click listener, and its reset() relabels the button "GetInfo",
                                // replacing the blank label set just above.
                                if(form==null)
                                    form = DoTransactActivity.this.new FormPanel(R.id.form);

                                // The direct path's outcome is repackaged as a
                                // TransactionClient.Transaction so the form path's result dialog
                                // and ticket printing can be reused; printData is null, so the
                                // ticket gets no extra lines.
                                TransactionClient.Transaction tx = new TransactionClient.Transaction();
                                tx.operatorAccount = transactionTask.account;
                                tx.operatorAuthorization = transactionTask.authorization;
                                tx.printData = null;
                                tx.resultCode = TransactionClient.Transaction.TransactionStatus.fromCode(transactionTask.resultCode);
                                tx.rcodeDetail = tx.rcodeDescription = transactionTask.description;
                                tx.transactionId = transactionTask.transactionId;
                                tx.deviceData = "";
                                form.showResult(tx);
                            }
                        }
                        break;
                    case ImpresionTerminada:
                        startActivity(new Intent(DoTransactActivity.this, ATRecargaApp.getInstance().mainActivityClass));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Created in initHandler. TransactionTask posts through activity.handler, so it must exist
     * before a task starts.
     */
    private Handler handler;
    private ATRecargaApp app;
    /**
     * Looked up from the selected product's operator in onCreate; supplies the account regex, the
     * account label and the operator name used on the ticket.
     */
    private OperatorLoader accountType;

    /**
     * Drives the server-defined form inside a LinearLayout. While no form is loaded, or the loaded
     * form still has a submit field, a click fetches the next form. A form without a submit field
     * leads to confirmation and the transaction.
     */
    class FormPanel implements View.OnClickListener {
        /**
         * Exists only between setBusy(true) and setBusy(false); the progress callbacks dereference
         * it, so they must not run outside that window.
         */
        private ProgressDialog progressDialog;
        /**
         * Last form returned by the server; null before the first fetch, after a failed fetch and
         * after reset().
         */
        TransactionClient.Form form = null;
        LinearLayout container;
        Button submitButton;

        /**
         * Looks up views, so it must run after setContentView; registering itself replaces any
         * earlier click listener on the apply button.
         */
        public FormPanel(int formId) {
            container = (LinearLayout) findViewById(formId);
            submitButton = (Button) findViewById(R.id.applyButton);
            submitButton.setOnClickListener(this);
            reset();
        }

        /**
         * Builds the widget for one field, adds its label and widget to the container, and returns
         * the widget, or null for a field type it does not handle. Hidden fields are still added,
         * only with visibility GONE, so collectInputs can read them.
         */
        private View createFieldView(final TransactionClient.FormField field, Boolean isHidden) {
            View result = null;

            TextView label = new TextView(DoTransactActivity.this);
            label.setText(field.name);
            if (isHidden)
                label.setVisibility(View.GONE);

            if (field.type == TransactionClient.FieldType.input) {
                EditText et;
                // dinero and numero both use the phone keypad class, password masks input, and any
                // other input kind gets plain text; a readonly field is disabled.
                switch (field.input.inputType) {
                    case submit:
                        Button button = new Button(DoTransactActivity.this);
                        result = button;
                        button.setText(field.name);
                        break;
                    case fecha:
                        et = new EditText(DoTransactActivity.this);
                        result = et;
                        et.setText(field.value);
                        et.setEnabled(!field.readonly);
                        // A final copy so the click listener and the date callback can both write
                        // back into the same field.
                        final EditText dateField = et;
                        et.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The field holds the date as dd/MM/yyyy
                                String[] parts = dateField.getText().toString().split("/");
                                // The month text is 1-based and Calendar months are 0-based, so a
                                // month part of 03 becomes Calendar month 2. Text without three
                                // slash-separated numbers makes this handler throw.
                                final Calendar myCalendar = Calendar.getInstance();
                                myCalendar.set(
                                        Integer.parseInt(parts[2]),
                                        Integer.parseInt(parts[1]) - 1,
                                        Integer.parseInt(parts[0]));
                                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        myCalendar.set(Calendar.YEAR, year);
                                        myCalendar.set(Calendar.MONTH, monthOfYear);
                                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        String myFormat = "dd/MM/yyyy";
                                        // Locale.US keeps the digits and separators ASCII whatever
                                        // the device locale, so the text keeps the dd/MM/yyyy form
                                        // parsed above.
                                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                                        dateField.setText(sdf.format(myCalendar.getTime()));
                                    }

                                };
                                new DatePickerDialog(DoTransactActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                            }
                        });
                        break;
                    case dinero:
                        et = new EditText(DoTransactActivity.this);
                        result = et;
                        et.setText(field.value);
                        et.setEnabled(!field.readonly);
                        et.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case numero:
                        et = new EditText(DoTransactActivity.this);
                        result = et;
                        et.setText(field.value);
                        et.setEnabled(!field.readonly);
                        et.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case password:
                        et = new EditText(DoTransactActivity.this);
                        result = et;
                        et.setText(field.value);
                        et.setEnabled(!field.readonly);
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    default:
                        et = new EditText(DoTransactActivity.this);
                        result = et;
                        et.setText(field.value);
                        et.setEnabled(!field.readonly);
                        et.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            } else if (field.type == TransactionClient.FieldType.select) {
                // The spinner shows only option texts; collectInputs maps the selected text back
                // to the option's value.
                Spinner spinner = new Spinner(DoTransactActivity.this);
                result = spinner;
                List<String> items = new ArrayList<String>();
                for (TransactionClient.Option option : field.select.options) {
                    items.add(option.text);
                }
                String[] strings = new String[items.size()];
                items.toArray(strings);
                ArrayAdapter adapter = new ArrayAdapter(DoTransactActivity.this, android.R.layout.simple_spinner_dropdown_item, strings);
                spinner.setAdapter(adapter);
            }

            if (result != null) {
                // The submit button shows the field name itself, so it gets no separate label.
                if (field != findSubmitField())
                    container.addView(label);
                container.addView(result);
            }
            if (isHidden)
                result.setVisibility(View.GONE);
            return result;
        }

        /**
         * Reads the account, copies the widget values into the form fields, then clears the
         * container; collectInputs must run first because it finds values through the views that
         * clearContainer removes. The form must hold numeric amount and COSTO_TRANSACCION fields:
         * amounts "100" and "5" show "$105.0".
         */
        private void showConfirmDialog() {

            final String finalAccount = ((EditText)findViewById(R.id.accountEditText)).getText().toString();
            collectInputs();

            // Cancelling leaves the container empty. The next click still reaches
            // showConfirmDialog, because the form has no submit field; collectInputs then finds no
            // views, keeps the previous field values and only refreshes the amount.
            clearContainer();

            AlertDialog.Builder builder = new AlertDialog.Builder(DoTransactActivity.this);
            builder.setTitle("Confirmar Transaccion");

            ScrollView sv = new ScrollView(DoTransactActivity.this);
            final LinearLayout layout = new LinearLayout(DoTransactActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10,0,0,0);
            TextView prodlabel = new TextView(DoTransactActivity.this);
            prodlabel.setText("Producto");
            EditText prodvalue = new EditText(DoTransactActivity.this);
            prodvalue.setText(app.selectedProduct.name);
            prodvalue.setEnabled(false);
            layout.addView(prodlabel);
            layout.addView(prodvalue);

            TextView infolabel = new TextView(DoTransactActivity.this);
            infolabel.setText("Informacion");
            EditText infovalue = new EditText(DoTransactActivity.this);
            infovalue.setText(app.selectedProduct.info);
            infovalue.setEnabled(false);
            layout.addView(infolabel);
            layout.addView(infovalue);

            TextView acclabel = new TextView(DoTransactActivity.this);
            acclabel.setText(accountType.accountName);
            EditText accvalue = new EditText(DoTransactActivity.this);
            accvalue.setText(finalAccount);
            accvalue.setEnabled(false);
            layout.addView(acclabel);
            layout.addView(accvalue);

            TextView amotlabel = new TextView(DoTransactActivity.this);
            amotlabel.setText("Monto");
            EditText amotvalue = new EditText(DoTransactActivity.this);
            amotvalue.setText(findField("amount").value);
            amotvalue.setEnabled(false);
            layout.addView(amotlabel);
            layout.addView(amotvalue);

            TextView comlabel = new TextView(DoTransactActivity.this);
            comlabel.setText("Comision");
            EditText comvalue = new EditText(DoTransactActivity.this);
            comvalue.setText(findField("COSTO_TRANSACCION").value);
            comvalue.setEnabled(false);
            layout.addView(comlabel);
            layout.addView(comvalue);

            float total = Float.parseFloat(findField("amount").value)+Float.parseFloat(findField("COSTO_TRANSACCION").value);

            TextView tototlabel = new TextView(DoTransactActivity.this);
            tototlabel.setText("Total a pagar");
            EditText totovalue = new EditText(DoTransactActivity.this);
            totovalue.setText("$"+total);
            totovalue.setEnabled(false);
            layout.addView(tototlabel);
            layout.addView(totovalue);

            sv.addView(layout);
            builder.setView(sv);
            // Add the buttons
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    performTransaction(finalAccount, form);
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            builder.show();
        }

        /**
         * Linear search by exact name; returns the first match, or null when there is no form or
         * no such field.
         */
        private TransactionClient.FormField findField(String name) {
            if (form != null && form.elements != null) {
                for (TransactionClient.FormField field : form.elements) {
                    if (field.name.equals(name)) {
                        return field;
                    }
                }
            }
            return null;
        }

        /**
         * Fetches the next form. onPreExecute opens the progress dialog, doInBackground sends the
         * current inputs, and onPostExecute stores the reply and re-renders.
         */
        private void loadForm() {
            AsyncTaskBase<Object, Object, Object> pullForm = new AsyncTaskBase<Object, Object, Object>() {

                @Override
                protected void onPostExecute(Object result) {
                    // A failed fetch yields null, which clears the form; renderForm then shows
                    // only the apply button, and the next click fetches again.
                    form = (TransactionClient.Form) result;
                    super.onPostExecute(result);
                    setBusy(false);
                    renderForm();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setBusy(true);
                    // Progress values are always (message, percent) pairs, matching the casts in
                    // onProgressUpdate.
                    publishProgress("Espere un momento", 50);
                }
                @Override
                protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
                    // Capped at 100 to match the dialog's setMax(100).
                    int progress = (int)values[1];
                    if(progress>100)
                        progress=100;
                    setProgressMessage((String)values[0]);
                    progressDialog.setProgress(progress);
                }
                @Override
                protected Object doInBackground(Object[] params) {
                    // Inputs are collected first so the values the user typed are part of the form
                    // text sent to the server.
                    collectInputs();
                    EditText accountText = ((EditText)findViewById(R.id.accountEditText));
                    String account = accountText.getText().toString();
                    TransactionClient client = new TransactionClient();
                    // The current form, null on the first fetch, goes through toFormText and is
                    // sent with the credentials, product sku and account.
                    String formId = client.toFormText(form);
                    try {
                        return client.getInfo(app.userName, app.password, app.appCode, app.selectedProduct.sku, account, formId);
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            };
            pullForm.execute();
        }

        /**
         * Returns the first input field whose kind is submit, or null. A non-null result means the
         * server expects another round of input before the transaction.
         */
        private TransactionClient.FormField findSubmitField() {
            if (form != null && form.elements != null) {
                for (TransactionClient.FormField field : form.elements) {
                    if (field.type == TransactionClient.FieldType.input) {
                        if (field.input != null && field.input.inputType == TransactionClient.FieldKind.submit) {
                            return field;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Connects to the application's printer, waits for it, prints the ticket, and then always
         * posts ImpresionTerminada, which sends the user back to the main activity, whether
         * printing worked or not.
         */
        private void printTicket(final TransactionClient.Transaction tx) {
            AsyncTaskBase<Object, Object, Object> printJob = new AsyncTaskBase<Object, Object, Object>() {

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    setBusy(false);
                    Message nextMessage = handler.obtainMessage(TransactionTask.MessageType.ImpresionTerminada.ordinal(), null);
                    nextMessage.sendToTarget();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setBusy(true);
                }
                @Override
                protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
                    int progress = (int)values[1];
                    if(progress>100)
                        progress=100;
                    setProgressMessage((String)values[0]);
                    progressDialog.setProgress(progress);
                }
                @Override
                protected Object doInBackground(Object[] params) {
                    TransactionClient.Transaction tx = (TransactionClient.Transaction) params[0];
                    publishProgress("Conectando con impresora", 0);
                    // With no printer configured this returns at once, and onPostExecute still
                    // closes the dialog and posts ImpresionTerminada.
                    if(ATRecargaApp.getInstance().printer == null)
                        return null;
                    try {
                        ATRecargaApp.getInstance().printer.start();
                        try {
                            // The fixed 2 s pause gives the connection time to come up before the
                            // first state check.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                    catch (Exception e1) {
                        ;
                    }
                    if(ATRecargaApp.getInstance().printer.getState()!= BluetoothPrinter.State.connected) {
                        // Polls once a second for up to 30 s, reporting elapsed seconds as the
                        // percentage, so the bar reaches at most 30 % while connecting.
                        for(int i=1;i<=30;i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                ;
                            }
                            if(ATRecargaApp.getInstance().printer.getState()!= BluetoothPrinter.State.connected) {
                                publishProgress("Conectando con impresora", i);
                            }
                            else
                                break;
                        }
                    }
                    if(ATRecargaApp.getInstance().printer.getState()== BluetoothPrinter.State.connected) {
                        // Same amount rule as the direct path: the fixed product amount if
                        // positive, otherwise the typed value, and 0 if that does not parse.
                        float monto = 0.0f;
                        if(app.selectedProduct.amount>0)
                            monto=app.selectedProduct.amount;
                        else
                            try {
                                monto = Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString());
                            }
                            catch (Exception e) {
                                ;}

                        publishProgress("imprimiendo...", 70);
                        try {
                            BluetoothPrinter printer = ATRecargaApp.getInstance().printer;
                            byte[] largeFont = {};
                            byte[] blankFormat = {};
                            byte[] mediumFont = {};
                            byte[] smallFont = {};
                            byte[] darkPrint = {};
                            // Each heading line and its value line follow in a fixed order: device
                            // id, operator, account, amount, result text, authorization, cashier,
                            // time, transaction id, then any extra ticket lines from the server.
                            printer.print("\r\n");
                            printer.printBytes(blankFormat);
                            printer.printBytes(darkPrint);
                            printer.print(app.deviceId+"\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Operador" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(darkPrint);
                            printer.print(accountType.operatorName + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print(accountType.accountName + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(darkPrint);
                            printer.print(tx.operatorAccount + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Monto" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(smallFont);
                            printer.print(monto + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Resultado" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(smallFont);
                            printer.print(tx.rcodeDescription + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Autorizacion" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(darkPrint);
                            printer.print(tx.operatorAuthorization + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Cajero" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(smallFont);
                            printer.print(ATRecargaApp.getInstance().userName + "\r\n");
                            printer.printBytes(largeFont);
                            printer.printBytes(smallFont);
                            printer.print("Fecha y Hora" + "\r\n");
                            printer.printBytes(mediumFont);
                            printer.printBytes(smallFont);
                            printer.print(new Date().toString() + "\r\n");
                            printer.printBytes(blankFormat);
                            printer.printBytes(smallFont);
                            printer.print(tx.transactionId+"\r\n");

                            // Server-supplied extra lines; a label or data part that is null or
                            // empty is skipped on its own.
                            if (tx.printData != null) {
                                for (TransactionClient.TicketLine line : tx.printData) {
                                    if (line.label != null && line.label.length() > 0) {
                                        printer.printBytes(largeFont);
                                        printer.printBytes(smallFont);
                                        printer.print(line.label + "\r\n");
                                    }
                                    if (line.data != null && line.data.length() > 0) {
                                        printer.printBytes(mediumFont);
                                        printer.printBytes(smallFont);
                                        printer.print(line.data + "\r\n");
                                    }
                                }
                            }
                            printer.printBytes(blankFormat);
                            printer.printBytes(new byte[]{});
                            printer.printBytes(new byte[]{});
                            // Prints the last six digits of the transaction id, for example
                            // 123456789 becomes 456789.
                            printer.print("" + tx.transactionId % 1000000L);
                            printer.printBytes(new byte[]{});
                            printer.printBytes(blankFormat);
                            printer.printBytes(smallFont);
                            printer.print("Gracias" + "\r\n");
                            printer.print("\r\n\n");
                            publishProgress("Impresión finalizada", 100);
                        } catch (Exception e) {
                            // The error stays on screen for 10 s before the dialog closes, so the
                            // user can read it.
                            publishProgress("Error imprimiendo",100);
                            try {
                                Thread.sleep(10000);
                            } catch (Exception e1) {
                                ;}
                            return null;
                        }
                        try {
                            // A short pause after the last line before the dialog closes and the
                            // activity changes.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    else {
                        // No connection after the wait: the message is held for 10 s, and nothing
                        // is printed.
                        publishProgress("No se pudo conectar con impresora", 100);
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e1) {
                            ;}
                    }
                    return null;
                }
            };
            printJob.execute(tx);
        }

        /**
         * Toggles the activity's shared amount field; reset() hides it and renderForm shows it
         * whenever the form has an amount field.
         */
        private void setAmountVisible(Boolean visible) {
            View v = findViewById(R.id.montoEditText);
            v.setVisibility(visible==true?View.VISIBLE:View.GONE);
        }

        /**
         * Read-only summary of the outcome. Imprimir starts printTicket; the other button returns
         * to the main activity. Either choice closes the dialog.
         */
        private void showResult(final TransactionClient.Transaction tx) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DoTransactActivity.this);
            builder.setTitle("Transaccion Finalizada");
            ScrollView sv = new ScrollView(DoTransactActivity.this);
            final LinearLayout layout = new LinearLayout(DoTransactActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10,0,0,0);
            TextView infolabel = new TextView(DoTransactActivity.this);
            infolabel.setText("ID Transaccion");
            EditText infovalue = new EditText(DoTransactActivity.this);
            infovalue.setText(""+tx.transactionId);
            infovalue.setEnabled(false);
            layout.addView(infolabel);
            layout.addView(infovalue);

            TextView colabel = new TextView(DoTransactActivity.this);
            colabel.setText("RESULTADO");
            EditText covalue = new EditText(DoTransactActivity.this);
            covalue.setText(""+tx.resultCode);
            covalue.setEnabled(false);
            layout.addView(colabel);
            layout.addView(covalue);

            TextView msglabel = new TextView(DoTransactActivity.this);
            msglabel.setText("MENSAJE");
            EditText msgvalue = new EditText(DoTransactActivity.this);
            msgvalue.setText(tx.rcodeDescription);
            msgvalue.setEnabled(false);
            layout.addView(msglabel);
            layout.addView(msgvalue);

            TextView faulabel = new TextView(DoTransactActivity.this);
            faulabel.setText("FOLIO AUTORIZACION");
            EditText fauvalue = new EditText(DoTransactActivity.this);
            fauvalue.setText(tx.operatorAuthorization);
            fauvalue.setEnabled(false);
            layout.addView(faulabel);
            layout.addView(fauvalue);

            sv.addView(layout);
            builder.setView(sv);

            // Add the buttons
            builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    printTicket(tx);
                }
            });
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(DoTransactActivity.this, ATRecargaApp.getInstance().mainActivityClass));
                }
            });
            builder.show();
        }

        /**
         * true builds a new determinate, non-cancelable dialog running from 0 to 100; false
         * dismisses it and drops the reference. Calls must pair, since false dereferences the
         * dialog made by the last true.
         */
        private void setBusy(Boolean isBusy) {
            if(isBusy) {
                progressDialog = new ProgressDialog(DoTransactActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Procesando...");
                progressDialog.setMessage("");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
            else {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Requires a dialog opened by setBusy(true).
         */
        private void setProgressMessage(String msg) {
            progressDialog.setMessage(msg);
        }

        /**
         * The amount comes from the form's amount field, which collectInputs filled from the
         * amount view, and is parsed before the job starts. The job's Transaction goes to
         * showResult; a null result, which comes from the polling deadline, becomes a PENDIENTE
         * transaction with a timeout description.
         */
        private void performTransaction(String account, TransactionClient.Form lastForm) {
            float monto = Float.parseFloat(findField("amount").value);
            AsyncTaskBase<Object, Object, Object> transactionJob = new AsyncTaskBase<Object, Object, Object>() {

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    setBusy(false);
                    TransactionClient.Transaction tx = (TransactionClient.Transaction) result;
                    if(tx==null) {
                        tx = new TransactionClient.Transaction();
                        tx.resultCode= TransactionClient.Transaction.TransactionStatus.PENDIENTE;
                        tx.rcodeDescription ="TIMEOUT EN LA OPERACION";
                    }
                    showResult(tx);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setBusy(true);
                }
                @Override
                protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
                    int progress = (int)values[1];
                    setProgressMessage((String)values[0]);
                    if(progress>100)
                        progress=100;
                    progressDialog.setProgress(progress);
                }
                @Override
                protected Object doInBackground(Object[] params) {
                    String transactAccount = (String) params[0];
                    // The parameter order must match the execute call below: account, boxed Float
                    // amount, form.
                    float transactAmount = (Float) params[1];
                    TransactionClient.Form transactForm = (TransactionClient.Form) params[2];
                    publishProgress("Iniciando", 0);
                    TransactionClient.Transaction tx = new TransactionClient.Transaction();
                    tx.operatorAccount = transactAccount;
                    tx.resultCode = TransactionClient.Transaction.TransactionStatus.EN_PROCESO;
                    TransactionClient client = new TransactionClient();

                    publishProgress("Obteniendo TRequestID", 5);
                    // Each step has its own timeout: 10 s to get the request id, 15 s for the
                    // transaction call, 20 s for each status check.
                    client.timeoutMillis = 10000;
                    String lastTReqId;
                    try {
                        lastTReqId = client.getTransactionRequestId(app.userName, app.password, app.appCode);
                    }
                    catch (Exception e1) {
                        // Without a request id nothing is sent to the operator, and the user sees
                        // FRACASO with the reason.
                        tx.resultCode= TransactionClient.Transaction.TransactionStatus.FRACASO;
                        tx.rcodeDescription ="Error obteniendo TRequestID";
                        return tx;
                    }
                    publishProgress("Realizando Transaccion", 10);
                    client.timeoutMillis = 15000;
                    TransactionClient.Transaction result = null;
                    try {
                        // For service types 0 or 1 on operators 1 or 3 the form's moduleId is set
                        // to 0 and the form is not sent; every other product sends the form.
                        if((app.selectedProduct.serviceType==0||app.selectedProduct.serviceType==1)&&(app.selectedProduct.operatorId==1||app.selectedProduct.operatorId==3)&&transactForm!=null) {
                            transactForm.moduleId=0;
                            result = client.doTransaction(lastTReqId, app.userName, app.selectedProduct.sku, transactAccount,
                                    transactAmount, null);
                        }
                        else {
                            result = client.doTransaction(lastTReqId, app.userName, app.selectedProduct.sku, transactAccount,
                                    transactAmount, transactForm);
                        }
                    }
                    catch (Exception e) {
                        // A failed transaction call leaves result null, so the loop below still
                        // asks for the status by request id.
                        ;
                    }

                    // Give up polling after 90 seconds
                    long deadline = Calendar.getInstance().getTimeInMillis() + 90000L;
                    client.timeoutMillis = 20000;
                    int progress = 15;
                    // Entered only when there is no final answer yet. Each pass sleeps twice for
                    // 2.5 s, checks the status once and adds 4 to progress: 15, 19, 23 and so on,
                    // passing 100 after 22 passes, where onProgressUpdate caps it.
                    while (result == null || result.resultCode == TransactionClient.Transaction.TransactionStatus.EN_PROCESO) {
                        publishProgress("Espere...", progress);
                        progress += 2;
                        try {
                            Thread.sleep(2500);
                        } catch (Exception e) {
                            ;
                        }
                        publishProgress("Checando resultado...", progress);
                        progress += 2;
                        try {
                            result = client.checkTransaction(lastTReqId, app.userName);
                            // Any status other than EN_PROCESO ends the job at once. An exception,
                            // including a null reply, clears result and polling goes on.
                            if (result.resultCode != TransactionClient.Transaction.TransactionStatus.EN_PROCESO)
                                return result;
                        } catch (Exception e) {
                            result = null;
                        }
                        // Checked after every status request; exceeding 90 s returns null, which
                        // onPostExecute shows as a timeout.
                        if (deadline < Calendar.getInstance().getTimeInMillis())
                            return null;
                        try {
                            Thread.sleep(2500);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    // Reached when doTransaction already returned a final status, because the loop
                    // is then skipped.
                    return result;
                }
            };
            transactionJob.execute(account, monto, lastForm );
        }

        /**
         * Removes the first child until none are left.
         */
        private void clearContainer() {
            while (container.getChildCount() > 0) {
                View child = container.getChildAt(0);
                container.removeView(child);
            }
        }

        /**
         * Matches on tag identity, and renderForm stores the field object itself as the tag. The
         * amount field has no view of its own, so it returns null for it; hidden fields are found
         * like any other.
         */
        private View findFieldView(TransactionClient.FormField field) {
            if (field == null) {
                return null;
            }
            for (int i=0;i<container.getChildCount();i++) {
                View child = container.getChildAt(i);
                if (child.getTag() == field) {
                    return child;
                }
            }
            return null;
        }

        /**
         * Copies each rendered widget's current value into its form field. Submit fields and
         * fields without a view are skipped. For a spinner the selected text is mapped to the
         * first option with equal text, so duplicate texts always resolve to the first.
         */
        private void collectInputs() {
            if (form == null || form.elements == null) {
                return;
            }
            for (TransactionClient.FormField field : form.elements) {
                View fieldView = findFieldView(field);
                if (fieldView == null) {
                    continue;
                }
                String value = null;
                if (field.type == TransactionClient.FieldType.input) {
                    if (field.input.inputType == TransactionClient.FieldKind.submit) {
                        continue;
                    }
                    EditText et = (EditText) fieldView;
                    value = et.getText().toString();
                } else {
                    Spinner spinner = (Spinner) fieldView;
                    String selectedText = spinner.getSelectedItem().toString();
                    boolean matched = false;
                    for (TransactionClient.Option option : field.select.options) {
                        if (option.text.equals(selectedText)) {
                            value = option.value;
                            matched = true;
                            break;
                        }
                    }
                    // Keep the previous value when no option matches the selection
                    if (!matched) {
                        continue;
                    }
                }
                field.value = value;
            }
            // Copy monto
            TransactionClient.FormField amount = findField("amount");
            if (amount == null) {
                return;
            }
            // The amount is normalised through Float: "150" becomes "150.0", and empty or
            // non-numeric text becomes "0".
            try {
                amount.value = ("" + Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString()));
            } catch (Exception e) {
                amount.value = "0";
            }
        }

        /**
         * Rebuilds the container from the current form. The amount field goes to the activity's
         * amount view: a value of 0 leaves it empty and editable, a value such as "50" is shown
         * and locked. Fields whose names start with "_ModId" are added hidden, and each widget is
         * tagged with its field for findFieldView.
         */
        private void renderForm() {
            clearContainer();
            submitButton.setText(applyLabel);
            submitButton.setVisibility(View.VISIBLE);
            if (form == null || form.elements == null) {
                return;
            }
            TransactionClient.FormField submit = findSubmitField();
            for (TransactionClient.FormField field : form.elements) {
                if (field.name.equals("amount")) {
                    if (Float.parseFloat(field.value) == 0.0f) {
                        ((EditText) findViewById(R.id.montoEditText)).setText("");
                        ((EditText) findViewById(R.id.montoEditText)).setEnabled(true);
                    }
                    else {
                        ((EditText) findViewById(R.id.montoEditText)).setText(field.value);
                        ((EditText) findViewById(R.id.montoEditText)).setEnabled(false);
                    }
                    setAmountVisible(true);
                    continue;
                }
                if (field == submit) {
                    continue;
                }
                View view = createFieldView(field, field.name.startsWith("_ModId"));
                if (view != null) {
                    view.setTag(field);
                }
            }
            // The server's submit button is added last and gets this panel as its listener, and
            // the main apply button is hidden, so only one submit control is visible.
            if (submit != null) {
                View view = createFieldView(submit, false);
                view.setTag(submit);
                submitButton.setVisibility(View.GONE);
                view.setOnClickListener(this);
            }
        }

        /**
         * Drops the loaded form and its widgets and labels the button "GetInfo". The account
         * watcher calls this on every edit, so changing the account forces a new fetch.
         */
        public void reset() {
            clearContainer();
            form = null;
            setAmountVisible(false);
            submitButton.setText("GetInfo");
            submitButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Fetch while no form is loaded or another round is requested; otherwise confirm and
            // send.
            if (form == null || findSubmitField() != null) {
                loadForm();
            }
            else {
                showConfirmDialog();
            }
        }
    }

    /**
     * Non-null on the form path from onCreate, or on the direct path once a finished transaction
     * has opened a result dialog.
     */
    private FormPanel form;

    /**
     * Posts every status change to activity.handler with itself as the message object. Its public
     * fields are written by run() on the worker thread and read by the handler on the main thread.
     */
    static class TransactionTask implements Runnable {
        private DoTransactActivity activity;


        /**
         * Marks the task offline when the application has no printer, which stops the handler from
         * opening a result dialog.
         */
        public TransactionTask(DoTransactActivity a) {
            activity = a;
            if(ATRecargaApp.getInstance().printer==null)
                offline = true;
        }

        public long transactionId = 0;
        /**
         * Stays -1 until a reply has been parsed, so a run that never reaches the server ends with
         * -1.
         */
        public int resultCode = -1;
        public String description = "";
        public String account = "";
        public String authorization = "";
        public Boolean offline = false;

        private static String namespace = "http://tempuri.org/";
        /**
         * Static, so every TransactionTask shares it; run() sets it before each call so
         * soapActionUrl builds the matching action.
         */
        private static String methodName = "";

        /**
         * The SOAP action is the namespace followed by the current methodName.
         */
        private static String soapActionUrl(){
            return namespace + methodName;
        }

        public String requestId = "";

        /**
         * Used as Message.what through ordinal(), and initHandler maps it back with values(), so
         * this order is shared by both sides.
         */
        public static enum MessageType {
            Message,
            ErrorMessage,
            TransactionDone,
            ImpresionTerminada
        };

        public String message = "";

        /**
         * Three phases in order: get a request id (5 s timeout), send the transaction (20 s), then
         * poll CheckTransaction every 2 s, up to 60 times with 10 s each. Every outcome ends with
         * a TransactionDone message.
         */
        public void run() {

            EditText accountText = (EditText) activity.findViewById(R.id.accountEditText);
            ATRecargaApp app = (ATRecargaApp) activity.getApplication();
            String transactionUrl = app.getTransactUrlByOperator(app.selectedProduct.operatorId);

            message = "Solicitando TRequestId";
            Message nextMessage = activity.handler.obtainMessage(MessageType.Message.ordinal(), this);
            nextMessage.sendToTarget();

            SoapObject po = null;
            SoapPrimitive resultsRequestSOAP = null;
            String SOAP_ACTION;

            requestId = "";
            try{

                methodName = "GetTRequestID";

                po = new SoapObject("http://tempuri.org/", "GetTRequestID");
                po.addProperty("username", app.userName);
                po.addProperty("password", app.password);
                po.addProperty("licence", app.appCode);

                // SOAP 1.2 envelope with ksoap2's dotNet flag on, used the same way for all three
                // calls.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(po);
                HttpClientFactory.configure();
                HttpTransportSE androidHttpTransport = new HttpTransportSE(transactionUrl, 5000);
                SOAP_ACTION = soapActionUrl();
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The reply is read as a primitive whose text is the request id; any failure
                // leaves requestId empty.
                resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();

                requestId = resultsRequestSOAP.toString();
            }
            catch(Exception e){
                ;
            }

            // With no request id nothing is sent; the message is only set here and reaches the
            // user through the final TransactionDone with resultCode still -1, so the fields are
            // cleared and no result dialog opens.
            if(requestId.length()==0)
            {
                message = ("Transaccion No Realizada. No se pudo obtener TRequestID. Account : "+accountText.getText().toString());
            }
            else
            {
                message = ("Realizando la transaccion. Cuenta "+accountText.getText().toString());
                nextMessage = activity.handler.obtainMessage(MessageType.Message.ordinal(), this);
                nextMessage.sendToTarget();
                SoapObject result = null;

                float monto = 0;
                try
                {
                    // The amount is sent as an int, which truncates toward zero: 99.9 is sent as
                    // 99.
                    monto = app.selectedProduct.amount>0 ? app.selectedProduct.amount : Float.parseFloat(((EditText) activity.findViewById(R.id.montoEditText)).getText().toString());
                    methodName = "";
                    po = new SoapObject("http://tempuri.org/", "");
                    po.addProperty("TRequestID", requestId);
                    po.addProperty("username", app.userName);
                    po.addProperty("", app.selectedProduct.sku);
                    po.addProperty("op_account", accountText.getText().toString());
                    po.addProperty("monto", (int)monto);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(po);
                    HttpClientFactory.configure();
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(transactionUrl, 20000);
                    SOAP_ACTION=soapActionUrl();
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // The first property of the reply body holds the fields parsed in the loop
                    // below.
                    result = (SoapObject) envelope.bodyIn;
                    result = (SoapObject) result.getProperty(0);
                }
                catch(Exception e){
                    // A failed send is shown as an error, and result stays null, so the loop goes
                    // straight to checking by request id.
                    message =(e.getMessage());
                    nextMessage = activity.handler.obtainMessage(MessageType.ErrorMessage.ordinal(), this);
                    nextMessage.sendToTarget();
                    result = null;
                }

                message = ("Consultando resultado de la transaccion");
                nextMessage = activity.handler.obtainMessage(MessageType.Message.ordinal(), this);
                nextMessage.sendToTarget();
                int retries = 0;
                // Each pass first parses the latest reply, if any, then sleeps 2 s and asks for
                // the status again; only a parsed code other than 2 or the retry cap ends it.
                while(true) {
                    if(result!=null) {
                        try {
                            transactionId = Long.parseLong(result.getProperty("transaction_id").toString());
                            description = result.getProperty("rcode_description").toString();
                            description = description.replaceAll("","").replaceAll("","").replaceAll("","").replaceAll("","")
                                    .replaceAll("","").replaceAll("","").replaceAll("","").replaceAll("","").replaceAll("","").replaceAll("","")
                                    .replaceAll("","").replaceAll("","");
                            account = result.getProperty("op_account").toString();
                            authorization = result.getProperty("op_authorization").toString();

                            resultCode = Integer.parseInt(result.getProperty("rcode").toString());
                            // Code 2 means the transaction is still in process
                            if(resultCode!=2) {
                                // ksoap2 renders an empty element as the text anyType{}, so those
                                // values become empty strings before they are shown or printed.
                                if(authorization.equalsIgnoreCase("anyType{}"))
                                    authorization="";
                                if(account.equalsIgnoreCase("anyType{}"))
                                    account="";
                                message = (description + "\nAutorizacion:\t\t" + authorization + "" + resultCode + "\nTransactionID:\t\t" + transactionId +
                                        "" + account +
                                        "" + monto);
                                // The final result is posted and the method returns, so the
                                // TransactionDone after the loop is not sent twice.
                                nextMessage = activity.handler.obtainMessage(MessageType.TransactionDone.ordinal(), this);
                                nextMessage.sendToTarget();
                                return;
                            }
                            else {
                                message = "Transaccion EN PROCESO: ["+resultCode+"].";
                                nextMessage = activity.handler.obtainMessage(MessageType.Message.ordinal(), this);
                                nextMessage.sendToTarget();
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed is shown as an error, but polling
                            // continues.
                            message = "Transaccion EN PROCESO: ["+e.getMessage()+"].";
                            nextMessage = activity.handler.obtainMessage(MessageType.ErrorMessage.ordinal(), this);
                            nextMessage.sendToTarget();
                        }
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        ;
                    }

                    try{
                        methodName = "CheckTransaction";
                        po = new SoapObject("http://tempuri.org/", "CheckTransaction");
                        po.addProperty("TRequestID", requestId);
                        po.addProperty("username", app.userName);
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(po);
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(transactionUrl, 10000);
                        SOAP_ACTION=soapActionUrl();
                        androidHttpTransport.call(SOAP_ACTION, envelope);
                        result = (SoapObject) envelope.bodyIn;
                        result = (SoapObject) result.getProperty(0);
                    }
                    catch(Exception e){
                        message = (e.getMessage());
                        nextMessage = activity.handler.obtainMessage(MessageType.ErrorMessage.ordinal(), this);
                        nextMessage.sendToTarget();
                        result = null;
                    }
                    // Counts status checks; after 60 the loop stops with a message, and the final
                    // TransactionDone carries whatever code was parsed last, for example 2, for
                    // which the handler opens no dialog.
                    retries += 1;
                    if (retries >= 60) {
                        message = "No se pudo comprobar el resultado de la transaccion "+requestId;
                        break;
                    }
                }
            }
            nextMessage = activity.handler.obtainMessage(MessageType.TransactionDone.ordinal(), this);
            nextMessage.sendToTarget();
        }
    }

    /**
     * Sets up the views for the selected product, attaches the account filters and watchers, hides
     * the confirmation and password fields, creates the FormPanel on the form path, and creates
     * the handler last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_transact);
        setTitle(R.string.title_activity_do_transact);
        // Sets the non-night mode as the process-wide AppCompat default.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        app = (ATRecargaApp) getApplication();
        try {
            scanner = new ScannerLauncher(this);
        }
        catch (Exception e) {
            ;
        }
        accountType = OperatorLoader.findById(app.selectedProduct.operatorId);
        final TextView accountView = (TextView) findViewById(R.id.accountEditText);
        accountView.setHint(accountType.accountName);
        final TextView accountView2 = (TextView) findViewById(R.id.account2EditText);
        accountView2.setHint("confirmar " +accountType.accountName);
        final TextView montoView = (TextView) findViewById(R.id.montoEditText);
        // The amount field is shown only for products without a fixed amount (0).
        if(app.selectedProduct.amount==0) {
            montoView.setVisibility(View.VISIBLE);
        }
        else {
            montoView.setVisibility(View.GONE);
        }
        TextView productName = (TextView) findViewById(R.id.dt_product);
        productName.setText(app.selectedProduct.name);
        Button applyButton = (Button) findViewById(R.id.applyButton);
        applyButton.setText(applyLabel);
        // One filter built from the account regex is shared by both account fields.
        RegexInputFilter accountPattern = new RegexInputFilter(accountType.accountRegex);
        InputFilter[] accountFilters = new InputFilter[] { accountPattern };
        accountView.setFilters(accountFilters);
        accountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Black when the text matches the regex in full, red otherwise, so the user sees
                // validity while typing.
                if (s.toString().matches(accountType.accountRegex)) {
                    accountView.setTextColor(Color.BLACK);
                } else {
                    accountView.setTextColor(Color.RED);
                }
                // Any edit discards a form fetched for the previous account.
                if (form != null) {
                    form.reset();
                }
            }
        });
        accountView2.setFilters(accountFilters);
        accountView2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().matches(accountType.accountRegex)) {
                    accountView2.setTextColor(Color.BLACK);
                } else {
                    accountView2.setTextColor(Color.RED);
                }
            }
        });

        // Same view as accountView2; it and the password field stay hidden, so the second field is
        // filled from a scan only if something shows it again.
        TextView confirmarValue = (TextView) findViewById(R.id.account2EditText);
        confirmarValue.setVisibility(View.GONE);
        EditText passwordText = (EditText) findViewById(R.id.passwordEditText);
        passwordText.setVisibility(View.GONE);
        // Only the form path gets a FormPanel here; the direct path creates one lazily in the
        // handler.
        if (app.findCarrierById(app.selectedProduct.operatorId).amount.equals("-1")) {
            form = new FormPanel(R.id.form);
        }

        // Created last; until now handler is null, so no TransactionTask may start before this.
        initHandler();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Matches the request code passed to scanner.startScan. The intent is read only for
            // RESULT_OK, and setting the account text fires the watcher, which resets any loaded
            // form.
            case 3000:
                if (resultCode == RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    // Handle successful scan
                    EditText accountText = (EditText) findViewById(R.id.accountEditText);
                    accountText.setText(contents);
                    if(findViewById(R.id.account2EditText).getVisibility()==View.VISIBLE) {
                        EditText account2Text = (EditText) findViewById(R.id.account2EditText);
                        account2Text.setText(contents);
                    }
                }
                break;
            // Request code 1 only shows a toast.
            case 1:
                Toast.makeText(this, "Pass", Toast.LENGTH_LONG).show();

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.do_transact, menu);
        // Returning true shows the inflated menu.
        return true;
    }

}
