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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import common.util.AsyncTaskBase;
import common.util.BluetoothPrinter;
import common.util.HttpClientFactory;
import common.util.XmlHelper;
import brisabex.darc.accounts.AccountEntry;
import brisabex.darc.soap.PacksService;
import brisabex.darc.util.OptionsDialog;
import brisabex.darc.util.PreferencesStore;
import brisabex.darc.util.PrinterItem;
import brisabex.recargat.R;

public class LoginActivity extends AppCompatActivity {

    Handler handler = null;
    PreferencesStore credentials;

    // ----------------------------------------------------------------------------------------------------------
    private void storeCredentials() {
        ATRecargaApp app = ATRecargaApp.getInstance();
        app.saveSettings();

        this.credentials.setUsername(app.username);
        this.credentials.setPassword(app.password);
    }


    // ----------------------------------------------------------------------------------------------------------
    private void hideProgress() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.INVISIBLE);

        View loginButton = findViewById(R.id.loginButton);
        loginButton.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------------------------------------------------
    private void setupAccountAutoComplete() {
        final ATRecargaApp app = ATRecargaApp.getInstance();

        List<String> accountList = new ArrayList<String>();
        for (AccountEntry credentials : app.getAccountStore().accounts)
            accountList.add(credentials.account);

        final AutoCompleteTextView view = (AutoCompleteTextView)findViewById(R.id.accountACText);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, accountList);
        view.setThreshold(1);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                    long id) {
                Object o = parent.getAdapter().getItem(pos);

                AccountEntry credentials = app.getAccountStore().findByAccount(o.toString());
                if (credentials != null) {
                    app.username = credentials.account;
                    app.password = credentials.password;

                    EditText accountEditText = (EditText)findViewById(R.id.accountEditText);
                    EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

                    accountEditText.setText(credentials.account);
                    passwordEditText.setText(credentials.password);

                    loadSavedCredentials();
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.showDropDown();
            }
        });
    }

    private void loadSavedCredentials() {
        ATRecargaApp app = ATRecargaApp.getInstance();

        credentials = new PreferencesStore(this);
        app.username = credentials.getUsername();
        app.password = credentials.getPassword();

        if( app.username.length() == 0 && app.password.length() == 0)
            return;

        if( app.username.length() > 0 && app.password.length() > 0 ) {

            EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
            EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

            accountEditText.setText(app.username);
            passwordEditText.setText(app.password);

            View v = findViewById(R.id.loginButton);
            OnClickLogin(v);
        }
    }


    /// ------------------------------------------------------------------------------------------------
    private void showAdminBindDialog() {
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
                                          showProgress();
                                          new BindLicenceTask().execute( adminAccount.getText().toString(),
                                                  adminPassword.getText().toString(), targetUser.getText().toString() );
                                      }
        }).setNegativeButton(R.string.cancelar,
                                    new DialogInterface.OnClickListener() {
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
        EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
        Editable account = null;
        if( accountEditText.getVisibility() == View.GONE ) {
            account = ((AutoCompleteTextView) findViewById(
                    R.id.accountACText)).getText();
            ((ATRecargaApp) getApplication()).username = account.toString();
        }
        else {
            account = accountEditText.getText();
            ((ATRecargaApp) getApplication()).username = account.toString();
        }
        EditText passwordEditText = (EditText) findViewById(R.id.claveDeAcceso);

        ((ATRecargaApp) getApplication()).password = passwordEditText.getText().toString();

        showProgress();

        // Cerrar teclado ...
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

        // Build the request and execute it
        try {
            new Thread(new LoginTask(this)).start();
        } catch (Exception e) {

        }
    }

    public void OnClick_recuperarContraseña(View view) {
        startActivity(new Intent(this, PassRecoveryActivity.class));
    }

    // ---------------------------------------------------------------------------------------------------
    public void showError(String msg) {
        hideProgress();

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    //---------------------------------------------------------------------------------------------------------------
    public void onLoginSuccess() {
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
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
            return;
        }

        setContentView(R.layout.login);
        setTitle(R.string.app_name);

        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if( msg.what == 1 ) {       // OK
                    LoginTask lt = (LoginTask) msg.obj;
                    LoginActivity.this.onLoginSuccess();

                    CheckBox cb_credentials = (CheckBox) findViewById(R.id.guardar_credenciales);
                    if( cb_credentials.isChecked() )
                        LoginActivity.this.storeCredentials();
                }
                else if(msg.what == 0) {      // error
                    LoginTask lt = (LoginTask) msg.obj;
                    LoginActivity.this.showError(lt.message);

                    TextView linkTV = (TextView) findViewById(R.id.link_to_register);
                    linkTV.setVisibility(View.VISIBLE);
                }
                else if( msg.what == 2 ) {   // Info
                    LoginActivity.this.hideProgress();
                    Toast.makeText(LoginActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                }
            }
        };

        findViewById( R.id.accountEditText ).setVisibility( View.GONE );
        setupAccountAutoComplete();

        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (b.h.d.a.a(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                ATRecargaApp app = ATRecargaApp.getInstance();
                app.licence = tm.getDeviceId();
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            showAdminBindDialog();
            return true;
        }

        if( id == R.id.printer_ame ) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                ArrayList<PrinterItem> options = new ArrayList<PrinterItem>();

                int n = 0;
                for (BluetoothDevice currentDevice : pairedDevices)
                    options.add(new PrinterItem(R.drawable.arrow, n++, currentDevice.getName(), currentDevice.getAddress()));

                if( options.size() == 0 )
                    options.add( new PrinterItem(R.drawable.arrow, 0,
                                    "Activar bluetooth y sincronizar impresora",
                                    "Cierre este menu. Active bluetooth y sincronice impresora, luego intente nuevamente seleccionar"  ) );

                OptionsDialog optionsDialog = new OptionsDialog(
                        new OptionsDialog.OptionListener() {
                            @Override
                            public void onOptionSelected(PrinterItem selectedOption, OptionsDialog optionsDialog) {
                                try {
                                    ATRecargaApp.getInstance().printerAddress = selectedOption.address;
                                    ATRecargaApp.getInstance().printer = new BluetoothPrinter(ATRecargaApp.getInstance().printerAddress);

                                    ATRecargaApp.getInstance().saveSettings();
                                } catch (Exception e) {

                                }
                                optionsDialog.dismiss();
                            }
                        });


                optionsDialog.title = "Seleccione impresora. Actual: " + ATRecargaApp.getInstance().printerAddress;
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
        private boolean      success = false;
        private LoginActivity activity;

        public  String       message = "";

        public LoginTask(LoginActivity activity) {
            this.activity = activity;
        }

        private boolean loginWithPlatform(ATRecargaApp.Platform platform) {
            try {
                ATRecargaApp app = ATRecargaApp.getInstance();
                String      url  = ATRecargaApp.getInstance().getDataSetUrl(platform);
                d.a.a.a.q0.i.e_2 httpClient = HttpClientFactory.createClient();

                d.a.a.a.j0.r.h post = new d.a.a.a.j0.r.h( url );
                post.z("SOAPAction", "http://ws.example/GetDataSet");

                d.a.a.a.o0.a se = new d.a.a.a.o0.g_2(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
                                "<GetDataSet xmlns=\"http://ws.example/\">" +
                                "<request><username>" + XmlHelper.escape(app.username) + "</username>" +
                                "<password>" + XmlHelper.escape(app.password) + "</password>" +
                                "<licence>" + XmlHelper.escape(app.licence) + "</licence>" +
                                "<sql_sentence>fa_users|" + XmlHelper.escape(app.username) + "</sql_sentence>" +
                                "<srcTable>any</srcTable></request>" +
                                "</GetDataSet></soap:Body></soap:Envelope>", StandardCharsets.UTF_8);

                se.l("text/xml");

                post.e(se);

                String respString = d.a.a.a.x0.f_2.b(httpClient.e(post).f());

                if( respString.contains("<usertype>8</usertype>") || respString.contains("<usertype>1</usertype>")) {
                    app.entityId = Integer.parseInt(XmlHelper.getTagValue(respString, "fk_entities"));
                    app.userId = Integer.parseInt(XmlHelper.getTagValue(respString, "id"));
                    app.parentId = Integer.parseInt(XmlHelper.getTagValue(respString, "parentid" ) );
                    app.clientName = XmlHelper.getTagValue(respString, "cliente" );

                    String cp = XmlHelper.getTagValue(respString, "changepsw" );
                    if( cp != null && cp.length() > 0 )
                        app.mustChangePassword = !cp.equals("0");
                    app.email = XmlHelper.getTagValue(respString, "email");
                }
                else {
                    message = "Cuenta no válida";
                    return false;
                }
            } catch (d.a.a.a.j0.e_2 e) {
                message = "ClientProtocolException:" + e.getMessage();
                return false;
            } catch (IOException e) {
                message = "IOException:" + e.getMessage();
                return false;
            }

            try {
                ATRecargaApp.getSettings();
            } catch (Exception e) {

            }

            return true;
        }

        // ---------------------------------------------------------------------------
        @Override
        public void run() {
            try {
                success = true;
                for( ATRecargaApp.Platform platform : ATRecargaApp.Platform.values() )
                    if( !loginWithPlatform( platform ) ) {
                        success = false;
                        break;
                    }
            } catch (Exception e) {
                success = false;
                message = e.getMessage();
            }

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

                String url = ATRecargaApp.getInstance().getServiceUrl(ATRecargaApp.Platform.default_platform);
                d.a.a.a.q0.i.e_2 httpClient = HttpClientFactory.createClient();

                d.a.a.a.j0.r.d_2 post = new d.a.a.a.j0.r.h(url);

                d.a.a.a.o0.a se = new d.a.a.a.o0.g_2(
                        "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope " +
                                "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                                "xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
                                "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                                "<soap12:Body><BindLicenceToUser xmlns='http://ws.example/'>" +
                                "<admin>" + XmlHelper.escape(admin) + "</admin><adminPsw>" + XmlHelper.escape(adminPsw) + "</adminPsw>" +
                                "<usuario>" + XmlHelper.escape(usuario) + "</usuario>" +
                                "<licence>" + ATRecargaApp.getInstance().licence + "</licence>" +
                                "</BindLicenceToUser>" +
                                "</soap12:Body>" +
                                "</soap12:Envelope>", StandardCharsets.UTF_8);

                se.l("text/xml");
                post.e(se);

                String respString = d.a.a.a.x0.f_2.b(httpClient.e(post).f());
                boolean r = XmlHelper.getTagValue(respString, "BindLicenceToUserResult").equals("true");

                Message msg = LoginActivity.this.handler.obtainMessage();
                msg.what = 2;       // info
                msg.obj = (r ? "Se asocio este dispositivo a cuenta de usario " + usuario:
                        "Error: Revise datos de cuenta tipo admin");

                msg.sendToTarget();
            } catch (Exception e) {

            }

            return null;
        }
    }

}
