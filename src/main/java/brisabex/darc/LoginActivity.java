/*
 * Runs the login screen: it takes the account from the autocomplete field and the password from
 * the password field, stores both on the ATRecargaApp singleton, and starts LoginTask on a
 * background thread that posts a SOAP login request to each platform in turn. Background work
 * reports back only through the activity's Handler: what 1 means login succeeded, 0 means it
 * failed with a message, and 2 carries an info text from BindLicenceTask. The options menu opens
 * an admin form that binds the device code to a user account, and a list of bonded Bluetooth
 * devices for choosing the receipt printer. showProgress and hideProgress swap the progress bar
 * and the login button around every request.
 */
package brisabex.darc;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import common.util.AsyncTaskBase;
import common.util.BluetoothPrinter;
import common.util.HttpClientFactory;
import common.util.XmlHelper;
import brisabex.darc.soap.PacksService;
import brisabex.darc.util.OptionsDialog;
import brisabex.darc.util.PreferencesStore;
import brisabex.darc.util.PrinterItem;
import brisabex.recargat.R;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main looper and null before that; LoginTask and BindLicenceTask
     * post their results to it from background threads, so no request may start before onCreate
     * has run.
     */
    Handler handler = null;
    /**
     * Holds the saved username and password; loadSavedCredentials replaces it with a fresh store
     * before reading.
     */
    PreferencesStore credentials;

    // ----------------------------------------------------------------------------------------------------------
    private void storeCredentials() {
        // Only the handler calls this, after a successful login when the save checkbox is ticked;
        // the values written are the ones OnClickLogin copied onto the app.
        ATRecargaApp app = ATRecargaApp.getInstance();
        app.saveConfig();

        this.credentials.setUsername(app.userName);
        this.credentials.setPassword(app.password);
    }


    // ----------------------------------------------------------------------------------------------------------
    private void hideProgress() {
        // Undoes showProgress; the bar turns INVISIBLE, so it keeps its space, while the button
        // comes back from GONE.
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.INVISIBLE);

        View loginButton = findViewById(R.id.loginButton);
        loginButton.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------------------------------------------------
    private void setupAccountAutoComplete() {
        final ATRecargaApp app = ATRecargaApp.getInstance();

        // The suggestions are the usernames of every account in the app's account store, in store
        // order.
        List<String> accountList = new ArrayList<String>();
        for (AccountStore.Account credentials : app.getAccountStore().credentials)
            accountList.add(credentials.username);

        final AutoCompleteTextView view = (AutoCompleteTextView)findViewById(R.id.accountACText);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, accountList);
        // A threshold of 1 shows matching suggestions as soon as one character is typed.
        view.setThreshold(1);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                    long id) {
                // Looks the account up by the text of the chosen row; when find returns null
                // nothing is changed.
                Object o = parent.getAdapter().getItem(pos);

                AccountStore.Account credentials = app.getAccountStore().find(o.toString());
                if (credentials != null) {
                    app.userName = credentials.username;
                    app.password = credentials.password;

                    EditText accountEditText = (EditText)findViewById(R.id.accountEditText);
                    EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

                    accountEditText.setText(credentials.username);
                    passwordEditText.setText(credentials.password);

                    LoginActivity.this.credentials.setUsername(credentials.username);
                    LoginActivity.this.credentials.setPassword(credentials.password);
                    // This re-reads the values just saved, and because both are non-empty it fills
                    // the fields and starts a login at once, so picking an account logs in without
                    // pressing the button.
                    loadSavedCredentials();
                }
            }
        });
        // A tap opens the full list even when the field is empty, which the threshold alone would
        // not do.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.showDropDown();
            }
        });
    }

    private void loadSavedCredentials() {
        // Copies the stored username and password onto the app before deciding whether to log in.
        ATRecargaApp app = ATRecargaApp.getInstance();

        credentials = new PreferencesStore(this);
        app.userName = credentials.getUsername();
        app.password = credentials.getPassword();

        // Nothing is saved, so the fields are left as they are and no login starts.
        if( app.userName.length() == 0 && app.password.length() == 0)
            return;

        // A login starts only when both values are present; with exactly one of them empty the
        // method neither fills the fields nor logs in.
        if( app.userName.length() > 0 && app.password.length() > 0 ) {

            EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
            EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

            accountEditText.setText(app.userName);
            passwordEditText.setText(app.password);

            View v = findViewById(R.id.loginButton);
            OnClickLogin(v);
        }
    }


    /// ------------------------------------------------------------------------------------------------
    private void showAdminBindDialog() {
        // Builds the admin binding form in code, with no layout resource: three labelled fields
        // for admin account, admin password and the user the device is bound to.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Define Linearlayout
        LinearLayout container = new LinearLayout(this);

        // LinearLayout parameters
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Vertical Orientation
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(params);

        container.setGravity(Gravity.CLIP_VERTICAL);
        container.setPadding(2,2,2,2);

        TextView adminLabel = new TextView(this);
        adminLabel.setText("Cuenta de usuario tipo admin");

        // EditText to capture
        final EditText adminAccount = new EditText(this);
        adminAccount.setTextSize(20);
        adminAccount.setHint("cuenta admin");

        TextView passwordLabel = new TextView(this);
        passwordLabel.setText("Clave de acceso de admin");


        final EditText adminPassword = new EditText(this);
        adminPassword.setTextSize(20);
        // The password variation needs the text class alongside it so the typed characters are
        // masked.
        adminPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                     InputType.TYPE_CLASS_TEXT);
        adminPassword.setHint("password de cuenta admin");

        TextView userLabel = new TextView(this);
        userLabel.setText("Usuario a controlar");


        final EditText targetUser = new EditText(this);
        targetUser.setTextSize(20);
        targetUser.setHint("cuenta de usuario");

        container.addView(adminLabel);
        container.addView(adminAccount);
        container.addView(passwordLabel);
        container.addView(adminPassword);
        container.addView(userLabel);
        container.addView(targetUser);

        alertDialog.setView(container);
        alertDialog.setTitle("Asociar cell a cuenta usuario");
        alertDialog.setMessage("Ingrese datos").setPositiveButton(R.string.aceptar,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // The three strings are passed in the order admin, admin
                                          // password, target user, which is the order
                                          // doInBackground reads from p[0], p[1] and p[2]; the
                                          // info message the task posts makes the handler hide the
                                          // progress bar again.
                                          showProgress();
                                          new BindLicenceTask().execute( adminAccount.getText().toString(),
                                                  adminPassword.getText().toString(), targetUser.getText().toString() );
                                      }
        }).setNegativeButton(R.string.cancelar,
                                    new DialogInterface.OnClickListener() {
                                        // Cancel does nothing; the builder closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    // ------------------------------------------------------------------------------------------------
    private void showProgress() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);

        View loginButton = findViewById(R.id.loginButton);
        loginButton.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------------------------------------------
    public void OnClickLogin(View view) {
        // The public View-parameter signature matches the form Android uses for layout onClick
        // handlers, and loadSavedCredentials calls it directly.
        EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
        Editable account = null;
        // onCreate hides the plain account field, so in that state the account comes from the
        // autocomplete field.
        if( accountEditText.getVisibility() == View.GONE ) {
            account = ((AutoCompleteTextView) findViewById(
                    R.id.accountACText)).getText();
            ((ATRecargaApp) getApplication()).userName = account.toString();
        }
        else {
            account = accountEditText.getText();
            ((ATRecargaApp) getApplication()).userName = account.toString();
        }
        EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

        ((ATRecargaApp) getApplication()).password = passwordEditText.getText().toString();

        // Hiding the login button before the thread starts keeps a second login from being started
        // until a result reaches hideProgress.
        showProgress();

        // Cerrar teclado ...
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields belong to the same window, so either call closes the keyboard whichever
        // field has focus.
        imm.hideSoftInputFromWindow(accountEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

        // Build the request and execute it
        try {
            // LoginTask runs on a plain Thread and never touches views; it reports only through
            // handler.
            new Thread(new LoginTask(this)).start();
        } catch (Exception e) {

        }
    }

    public void OnClick_recuperarContraseña(View view) {
        // Opens the password recovery screen without finishing this one.
        startActivity(new Intent(this, PassRecoveryActivity.class));
    }

    // ---------------------------------------------------------------------------------------------------
    public void showError(String msg) {
        // Restores the login button so the user can retry; it is called from the handler on the
        // main thread.
        hideProgress();

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    //---------------------------------------------------------------------------------------------------------------
    public void onLoginSuccess() {
        // Starts the product, operator and carrier loads before opening the main screen class
        // configured on the app; this activity is not finished, so it stays under the main screen.
        hideProgress();

        Product.loadAll();
        OperatorLoader.startLoad();
        PacksService.loadCarriers();

        Intent activity2Intent = new Intent(this,
                ATRecargaApp.getInstance().mainActivityClass);

        startActivity(activity2Intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // A caller that starts this activity with EXIT set to true makes it finish at once without
        // building the screen.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
            return;
        }

        setContentView(R.layout.login);
        setTitle(R.string.app_name);
        credentials = new PreferencesStore(this);

        // Looper.myLooper() in onCreate is the main thread's looper, so handleMessage runs on the
        // UI thread and may change views.
        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Main-screen navigation starts first; credentials are saved afterwards only when
                // the checkbox is ticked.
                if( msg.what == 1 ) {       // OK
                    LoginActivity.this.onLoginSuccess();

                    CheckBox cb_credentials = (CheckBox) findViewById(R.id.guardar_credenciales);
                    if( cb_credentials.isChecked() )
                        LoginActivity.this.storeCredentials();
                }
                else if(msg.what == 0) {      // error
                    // For a failure the message object is the LoginTask itself, and its message
                    // field holds the text to show.
                    LoginTask lt = (LoginTask) msg.obj;
                    LoginActivity.this.showError(lt.message);

                    TextView linkTV = (TextView) findViewById(R.id.link_to_register);
                    // After a failed login the registration link is shown as well.
                    linkTV.setVisibility(View.VISIBLE);
                }
                else if( msg.what == 2 ) {   // Info
                    // Bind results arrive here as a String, shown for a long duration after the
                    // progress bar is hidden.
                    LoginActivity.this.hideProgress();
                    Toast.makeText(LoginActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Account entry goes through the autocomplete field; OnClickLogin checks this visibility
        // to decide which field to read.
        findViewById( R.id.accountEditText ).setVisibility( View.GONE );
        setupAccountAutoComplete();

        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // The device id becomes appCode, sent as the licence in both requests, only when
            // READ_PHONE_STATE is granted; without it, or if any call throws, appCode keeps its
            // earlier value.
            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                ATRecargaApp app = ATRecargaApp.getInstance();
                app.appCode = tm.getDeviceId();
            }

        } catch (Exception e) {

        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item opens the admin binding form instead of a settings screen.
            showAdminBindDialog();
            return true;
        }

        if( id == R.id.printer_ame ) {
            try {
                // On a device without Bluetooth getDefaultAdapter returns null, the next call
                // throws, and the surrounding catch makes the item do nothing.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                ArrayList<PrinterItem> options = new ArrayList<PrinterItem>();

                // Each bonded device gets a running index starting at 0 as its id, in the set's
                // iteration order.
                int n = 0;
                for (BluetoothDevice currentDevice : pairedDevices)
                    options.add(new PrinterItem(R.drawable.arrow, n++, currentDevice.getName(), currentDevice.getAddress()));

                // With no bonded devices the list holds a single instruction item instead, so the
                // dialog is never empty.
                if( options.size() == 0 )
                    options.add( new PrinterItem(R.drawable.arrow, 0,
                                    "Activar bluetooth y sincronizar impresora",
                                    "Cierre este menu. Active bluetooth y sincronice impresora, luego intente nuevamente seleccionar"  ) );

                OptionsDialog optionsDialog = new OptionsDialog(
                        new OptionsDialog.OptionListener() {
                            @Override
                            public void onOptionSelected(PrinterItem selectedOption, OptionsDialog optionsDialog) {
                                try {
                                    // The selected item's address is stored as printerName, a
                                    // printer is built from it and the config saved; if any step
                                    // throws, the rest are skipped but the dialog still closes.
                                    ATRecargaApp.getInstance().printerName = selectedOption.address;
                                    ATRecargaApp.getInstance().printer = new BluetoothPrinter(ATRecargaApp.getInstance().printerName);

                                    ATRecargaApp.getInstance().saveConfig();
                                } catch (Exception e) {

                                }
                                optionsDialog.dismiss();
                            }
                        });


                // The title shows the printer currently stored, so the user can see what a choice
                // would replace.
                optionsDialog.title = "Seleccione impresora. Actual: " + ATRecargaApp.getInstance().printerName;
                optionsDialog.setOptions(options, this);
                optionsDialog.show(getFragmentManager(), "dialog");
            }
            catch(Exception e) {

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Login task. Executed in another thread.
    //
    class LoginTask implements Runnable {
        /**
         * Written by run on the background thread and read back through the message object on the
         * main thread.
         */
        private boolean      success = false;
        private LoginActivity activity;

        /**
         * Stays empty on success; on failure it holds the text of the first platform that failed
         * or of the exception that stopped run.
         */
        public  String       message = "";

        public LoginTask(LoginActivity activity) {
            this.activity = activity;
        }

        /**
         * Posts a SOAP 1.1 GetDataSet request with the escaped username, password and appCode, and
         * on acceptance copies the account's ids, client name, password-change flag and masked
         * email onto the app.
         */
        private boolean loginWithPlatform(ATRecargaApp.Platform platform) {
            try {
                ATRecargaApp app = ATRecargaApp.getInstance();
                String      url  = ATRecargaApp.getInstance().getWsUrl(platform);
                DefaultHttpClient httpClient = HttpClientFactory.createClient();

                HttpPost post = new HttpPost( url );
                post.setHeader("SOAPAction", "http://ws.example/GetDataSet");

                AbstractHttpEntity se = new StringEntity(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
                                "<GetDataSet xmlns=\"http://ws.example/\">" +
                                "<request><username>" + XmlHelper.escapeXml(app.userName) + "</username>" +
                                "<password>" + XmlHelper.escapeXml(app.password) + "</password>" +
                                "<licence>" + XmlHelper.escapeXml(app.appCode) + "</licence>" +
                                "<sql_sentence>fa_users|" + XmlHelper.escapeXml(app.userName) + "</sql_sentence>" +
                                "<srcTable>any</srcTable></request>" +
                                "</GetDataSet></soap:Body></soap:Envelope>", StandardCharsets.UTF_8);

                se.setContentType("text/xml");

                post.setEntity(se);

                String respString = EntityUtils.toString(httpClient.execute(post).getEntity());

                // Acceptance is a literal match on the response text, so a usertype tag with any
                // other value, or the same value written differently, fails with the
                // invalid-account message.
                if( respString.contains("<usertype>8</usertype>") || respString.contains("<usertype>1</usertype>")) {
                    // parseInt throws NumberFormatException when a tag is missing or not numeric;
                    // that is not caught here and ends in run's catch, which marks the login
                    // failed with the exception text.
                    app.entityId = Integer.parseInt(XmlHelper.getTagValue(respString, "fk_entities"));
                    app.userId = Integer.parseInt(XmlHelper.getTagValue(respString, "id"));
                    app.parentId = Integer.parseInt(XmlHelper.getTagValue(respString, "parentid" ) );
                    app.clientName = XmlHelper.getTagValue(respString, "cliente" );

                    String cp = XmlHelper.getTagValue(respString, "changepsw" );
                    // mustChangePassword is changed only when changepsw is present and non-empty:
                    // "0" sets it false and any other value, such as "1", sets it true.
                    if( cp != null && cp.length() > 0 )
                        app.mustChangePassword = !cp.equals("0");
                    app.maskedEmail = XmlHelper.getTagValue(respString, "email");
                }
                else {
                    message = "Cuenta no válida";
                    return false;
                }
            } catch (ClientProtocolException e) {
                message = "ClientProtocolException:" + e.getMessage();
                return false;
            } catch (IOException e) {
                message = "IOException:" + e.getMessage();
                return false;
            }

            try {
                // A failure loading settings is ignored, so the platform still counts as logged
                // in.
                ATRecargaApp.getSettings();
            } catch (Exception e) {

            }

            return true;
        }

        // ---------------------------------------------------------------------------
        @Override
        public void run() {
            try {
                // success starts true and each platform is tried in enum order; the first failure
                // stops the loop, so later platforms are not contacted.
                success = true;
                // With more than one platform, each success overwrites the entity, user and parent
                // ids, so the values from the last platform tried remain.
                for( ATRecargaApp.Platform platform : ATRecargaApp.Platform.values() )
                    if( !loginWithPlatform( platform ) ) {
                        success = false;
                        break;
                    }
            } catch (Exception e) {
                success = false;
                message = e.getMessage();
            }

            // Sends what 1 on success or 0 on failure, with the task itself as the object so the
            // handler can read message.
            activity.handler.obtainMessage(success ? 1 : 0, this ).sendToTarget();
        }
    }


    // ----------------------------------------------------------------------------------------------
    // Task for automatic device license - user account binding.
    //

    class BindLicenceTask extends AsyncTaskBase {

        @Override
        protected Object doInBackground(Object[] p) {
            try {
                String admin = (String) p[0];
                String adminPsw = (String) p[1];
                String usuario = (String) p[2];
                ATRecargaApp.getInstance();

                String url = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform);
                DefaultHttpClient httpClient = HttpClientFactory.createClient();

                HttpPost post = new HttpPost(url);

                AbstractHttpEntity se = new StringEntity(
                        "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope " +
                                "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                                "xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
                                "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                                "<soap12:Body><BindLicenceToUser xmlns='http://ws.example/'>" +
                                "<admin>" + XmlHelper.escapeXml(admin) + "</admin><adminPsw>" + XmlHelper.escapeXml(adminPsw) + "</adminPsw>" +
                                "<usuario>" + XmlHelper.escapeXml(usuario) + "</usuario>" +
                                "<licence>" + ATRecargaApp.getInstance().appCode + "</licence>" +
                                "</BindLicenceToUser>" +
                                "</soap12:Body>" +
                                "</soap12:Envelope>", StandardCharsets.UTF_8);

                se.setContentType("text/xml");
                post.setEntity(se);

                String respString = EntityUtils.toString(httpClient.execute(post).getEntity());
                // Only a result tag equal to the exact string "true" counts as bound; if
                // getTagValue yields null the equals call throws and the catch reports it as an
                // error.
                boolean r = XmlHelper.getTagValue(respString, "BindLicenceToUserResult").equals("true");

                Message msg = LoginActivity.this.handler.obtainMessage();
                // Success and rejection are both sent as info messages, so the handler hides the
                // progress bar and shows the text either way.
                msg.what = 2;       // info
                msg.obj = (r ? "Se asocio este dispositivo a cuenta de usario " + usuario:
                        "Error: Revise datos de cuenta tipo admin");

                msg.sendToTarget();
            } catch (Exception e) {
                LoginActivity.this.handler.obtainMessage(2, "Error: " + e.getMessage()).sendToTarget();
            }

            // The outcome reaches the UI only through the handler; the task's own result is always
            // null.
            return null;
        }
    }

}
