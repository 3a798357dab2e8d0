/*
 * Password recovery screen. It checks an account name and an email address, asks for confirmation,
 * then has AccountWebService reset the password in a background task. The reply is shown as a
 * toast and the screen then closes. setLoading swaps the progress bar and the action button while
 * the task runs.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import common.util.AsyncTaskBase;
import brisabex.recargat.R;

public class PassRecoveryActivity extends Activity {

    
    /**
     * Bound in onCreate. The background task reads both fields again when it runs.
     */
    EditText accountField, emailField;
    
    
    public void OnClickLogin(View  view) {
      // Trimmed values are written back into the fields, so the task later reads the same trimmed
      // text.
      accountField.setText (accountField.getText().toString().trim());
      emailField.setText (emailField.getText().toString().trim());
    	String account = accountField.getText().toString();
    	String email   = emailField.getText().toString();
    	
    	if (account.length() > 0 && email.length() > 5 && email.indexOf('.') > 0 && email.indexOf('@') > 0) { 
    		AlertDialog.Builder b = new AlertDialog.Builder (this);
    		b.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Confirmar")
        .setMessage("Se restablecera la contrase\u00f1a y se enviara la nueva\r\nConfirmar la operacion?")
        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {  
            	new RecoveryTask().execute();
            }
        })
        .setNegativeButton("No", null)
        .show();
    	} else 
    	    Toast.makeText(PassRecoveryActivity.this, "Usuario o correo incorrectos", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Any exception becomes an "Error: ..." string, so a failure still reaches onPostExecute as
     * text. The screen then closes either way.
     */
    class RecoveryTask extends AsyncTaskBase {

		@Override
		protected Object doInBackground(Object[] params) {
			try {
		    	String account = accountField.getText().toString();
		    	String email   = emailField.getText().toString();
				return (new AccountWebService()).resetPassword(account, email);
			} catch(Exception e) {
				return "Error: " + e.getMessage();
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

    		if (result != null)
    		    Toast.makeText(PassRecoveryActivity.this, result.toString(), Toast.LENGTH_LONG).show();

			setLoading(false);
			// close
			finish();
		}



		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}
    }
    
    /**
     * Shows the progress bar and hides the action button while the task runs, then reverses both.
     */
    void setLoading(Boolean  value) {
        ProgressBar  progressBar = (ProgressBar) this.findViewById( R.id.progressBar1 );
        if (value) {
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.VISIBLE);
        }
    }
        
    @Override
    protected void onCreate(Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_recovery);
        
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        accountField = (EditText) findViewById(R.id.accountEditText);
        emailField   = (EditText) findViewById(R.id.emailET);
        // When a masked email is known, it serves as the field's hint.
        if (ATRecargaApp.getInstance().maskedEmail.length() > 0)
            emailField.setHint(ATRecargaApp.getInstance().maskedEmail);
    }

}
