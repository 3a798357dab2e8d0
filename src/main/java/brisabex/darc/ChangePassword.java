/*
 * Changes either the app's login password on a remote account service or a locally stored sales
 * code, using the old value, a new value and a confirmation typed into the same three fields. A
 * radio choice picks the mode and also switches those fields between text and numeric entry. The
 * sales-code path runs on the UI thread against Settings. The password path runs on a worker
 * thread that reports through the handler built in onCreate. The worker and the handler share
 * updatedPlatforms and read ATRecargaApp state.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;


import brisabex.recargat.R;

public class ChangePassword extends Activity {
    /**
     * Built in onCreate and bound to the thread that runs it, so the worker thread's message is
     * handled on the UI thread; OnClickAceptar needs onCreate to have run first.
     */
    public Handler handler;
    /**
     * Written by the worker thread, one newline-prefixed platform name per success, and read by
     * the handler to list what changed before a failure.
     */
    public String updatedPlatforms;

    public ChangePassword() {
        updatedPlatforms="";
    }

    /**
     * The remote call uses the stored user name, password and app code plus the new password and
     * email; p and currentPass do not reach the call. Any exception counts as a failure.
     */
    private boolean updatePlatform(ATRecargaApp.Platform p, String currentPass, String newPass, String email) {
        boolean result=false;
            try {
                AccountWebService aws=new AccountWebService();
                result=aws.changePassword(ATRecargaApp.getInstance().userName, ATRecargaApp.getInstance().password, ATRecargaApp.getInstance().appCode, newPass, email);
            } catch (Exception e) {
                return false;
            }
        return result;
    }

    // Cambiar codigo de venta
    private void updateSalesCode()
    {
        // Verifies the current sales code against Settings, applies the rules for the new one,
        // then persists it.
        Settings s=ATRecargaApp.getSettings();
        // Obtengo codigo actual ingresado
        String currentPass=((EditText) findViewById(R.id.nip)).getText().toString();

        if(currentPass.equals(s.getValue())) {
            String newPass=((EditText) findViewById(R.id.nip_nuevo1)).getText().toString();
            String newPassConfirm=((EditText) findViewById(R.id.nip_nuevo2)).getText().toString();
            // Needs at least 4 characters with no leading or trailing space; the confirmation is
            // trimmed before comparison, so "1234 " confirms "1234".
            if ( newPass.length()>=4 && !newPass.startsWith(" ") && !newPass.endsWith(" ")) {
// Debe ser mayor a 3 digitos

                if (newPass.equals(newPassConfirm.trim())) {
                    s.setValue(newPass);
                    s.save();
                    // Reloading after save and comparing again shows whether the new code really
                    // persisted, not just the in-memory value.
                    s.load();
                    if (s.getValue().equals(newPass))
                        new AlertDialog.Builder(this)
                                .setTitle("Codigo de venta")
                                .setMessage("El codigo de venta ha sido actualizado con exito")
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
// Ir a pantalla principal
                                        Intent menu = new Intent(ChangePassword.this, ATRecargaApp.getInstance().mainActivityClass);
                                        startActivity(menu);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    else {
                        // Restores the in-memory value to the old code, since the reload did not
                        // return the new one.
                        s.setValue(currentPass);
                        new AlertDialog.Builder(this)
                                .setTitle("Codigo de venta")
                                .setMessage("El Codigo de venta NO fue actualizado")
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
// Ir a pantalla principal
                                        Intent menu = new Intent(ChangePassword.this, ATRecargaApp.getInstance().mainActivityClass);
                                        startActivity(menu);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
                else
                    Toast.makeText(ChangePassword.this, "La confirmacion del codigo de venta no es igual", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(ChangePassword.this, "El codigo nuevo debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(ChangePassword.this, "Codigo de venta ingresado es incorrecto", Toast.LENGTH_LONG).show();
    }

     // Cambiar codigo de venta o clave actual
    public void OnClickAceptar(View v)
    {
// Hay dos opciones
        try {
            // Sales-code mode applies only when the selector is visible and the local option is
            // checked. If the lookup throws, for example because findViewById returns null, the
            // catch lets control fall through to the login-password path.
            if (findViewById(R.id.select_rb).getVisibility() == View.VISIBLE
                    && ((RadioButton) findViewById(R.id.rb_niplocal)).isChecked()) {
                updateSalesCode();
                return;
            }
        } catch (Exception ex) {}

        final String currentPass=((EditText) findViewById(R.id.nip)).getText().toString();
        // The old password must match the one held in memory from sign-in.
        if (currentPass.equals(ATRecargaApp.getInstance().password)==false) {
            Toast.makeText(ChangePassword.this, "Clave actual no es la misma con que se entro", Toast.LENGTH_LONG).show();
            return;
        }

        final String newPass=((EditText) findViewById(R.id.nip_nuevo1)).getText().toString();
        String newPassConfirm=((EditText) findViewById(R.id.nip_nuevo2)).getText().toString();
       // Login passwords need at least 6 characters with no leading or trailing space.
       if ( newPass.length()>=6 && !newPass.startsWith(" ") && !newPass.endsWith(" ")) {
            if (newPass.equals(newPassConfirm.trim())==false) {
                Toast.makeText(ChangePassword.this, "La confirmacion de la clave nueva, no es igual", Toast.LENGTH_LONG).show();
                return;
            }
            // Hiding the button while the progress bar shows blocks a second submission until the
            // handler restores both.
            final String email = ((EditText) findViewById(R.id.email)).getText().toString();
            ((Button)findViewById(R.id.AceptarCambioPassBtn)).setVisibility(View.GONE);
            ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only one message is sent, after all platforms are processed. what=1 marks a
                    // finished attempt and arg1 becomes 0 for success or 1 for a fatal failure.
                    Message msg = handler.obtainMessage();
                    msg.what=1;
                    msg.arg1=0;
                    updatedPlatforms="";
                    // Platforms are processed in enum order. A platform that fails stops the loop,
                    // so later platforms are never attempted.
                    for (ATRecargaApp.Platform p : ATRecargaApp.Platform.values()) {
                        // Intenta tres veces en caso de algun error
                        boolean result=false;
                        // Up to three calls per platform; the first success breaks out early.
                        for (int tries=3; tries>0; --tries) {
                            if(!updatePlatform(p, currentPass, newPass, email)) {
                                continue;
                            }
                            // Any single platform success clears the forced-change flag, even if a
                            // later platform fails.
                            ATRecargaApp.getInstance().mustChangePassword = false;
                            // The masked email is stored only when the address matches the
                            // standard email pattern.
                            if (isValidEmail(email))
                            {
                                // Replace all but first 3 chars before @ with stars
                                ATRecargaApp.getInstance().maskedEmail= email.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
                            }
                            updatedPlatforms+="\n"+p.toString();
                            result=true;
                            break;
                        }
                        // Si no pudo, error fatal
                        if (false==result) {
                            // Reporting failure here lets the handler show updatedPlatforms, which
                            // holds the platforms that did change.
                            msg.arg1 = 1;
                            break;
                        }
                    }
                    // sendMessage queues the result on the handler's thread, so view updates
                    // happen off this worker thread.
                    handler.sendMessage(msg);
                }
            }).start();
        }
        else
            Toast.makeText(ChangePassword.this, "La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
    }

    /**
     * Login mode uses text password fields. Sales-code mode uses numeric fields plus a password
     * transformation, since numeric input alone would show the digits.
     */
    public void OnClickRB(View v)
    {
        if (((RadioButton)v).getId()==R.id.rb_login) {
            ((TextView) findViewById(R.id.nip)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((TextView) findViewById(R.id.nip_nuevo1)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((TextView) findViewById(R.id.nip_nuevo2)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else
        {
            EditText nip=((EditText) findViewById(R.id.nip));
            nip.setInputType(InputType.TYPE_CLASS_NUMBER);
            nip.setTransformationMethod(PasswordTransformationMethod.getInstance());
            nip = ((EditText) findViewById(R.id.nip_nuevo1));
            nip.setInputType(InputType.TYPE_CLASS_NUMBER);
            nip.setTransformationMethod(PasswordTransformationMethod.getInstance());
            nip = ((EditText) findViewById(R.id.nip_nuevo2));
            nip.setInputType(InputType.TYPE_CLASS_NUMBER);
            nip.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        // Null returns false above; otherwise the whole sequence must match Android's built-in
        // email pattern.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Forces the light theme for the app's default night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((EditText)findViewById(R.id.email)).setHint(ATRecargaApp.getInstance().maskedEmail);

        final Activity activity=this;
        // Created without an explicit Looper, so it uses the current thread's Looper, the UI
        // thread inside onCreate.
        handler=new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                // Messages with any other what value are ignored; returning false below leaves
                // them to the Handler's own handleMessage.
                if (msg.what == 1) {
                    try {
                        ATRecargaApp atapp=ATRecargaApp.getInstance();
                        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
                        ((Button)findViewById(R.id.AceptarCambioPassBtn)).setVisibility(View.VISIBLE);
                        if (msg.arg1 == 0)
                        {
                            // The new password is read again from the field rather than passed in
                            // the message, then saved with the app configuration.
                            atapp.password=((EditText) findViewById(R.id.nip_nuevo1)).getText().toString();
                            atapp.saveConfig();
                            new AlertDialog.Builder(activity)
                                    .setTitle("Clave actualizada")
                                    .setMessage("La clave fue actualizada con exito")
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
// Ir a pantalla principal
                                            Intent menu = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                                            startActivity(menu);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                        else {
                            // On failure the screen stays open, and the dialog lists the platforms
                            // already updated.
                            new AlertDialog.Builder(activity)
                                    .setTitle("Error actualizando clave")
                                    .setMessage("Sin embargo se actualizaron estas plataformas:\n"+updatedPlatforms)
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            Toast.makeText(activity,"ERROR actualizando clave",Toast.LENGTH_LONG).show();
                            if(msg.arg1 == 0)
                            {
                                Intent menu = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                                startActivity(menu);
                                finish();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                return false;
            }
        });
    }

    /**
     * Inflates the screen's options menu into the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
