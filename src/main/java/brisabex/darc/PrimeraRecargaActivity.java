/*
 * First-recharge screen. An account number typed by the user is sent through RechargeClient in a
 * background task, and the RecargaResult value is pulled from the reply. That value is shown in an
 * alert. setLoading hides the action button and shows the progress bar while the task runs.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import common.util.AsyncTaskBase;
import common.util.XmlHelper;
import brisabex.recargat.R;

public class PrimeraRecargaActivity extends Activity {
	
	private void setLoading(Boolean  value) {
		if (value) {
			findViewById( R.id.gotoRecargaImageButton ).setVisibility( View.GONE );
			findViewById(R.id.progressBar1).setVisibility( View.VISIBLE );
		} else {
			findViewById( R.id.progressBar1 ).setVisibility( View.GONE );
			findViewById(R.id.gotoRecargaImageButton).setVisibility( View.VISIBLE );			
		}
	}
	
	
	class RechargeTask extends  AsyncTaskBase {

		@Override
		protected Object doInBackground(Object[] params) {
			String result;
			try {
				EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
				
				// The result comes from the RecargaResult tag of the raw reply, not the reply
				// itself.
				String rechargeResult = (new RechargeClient()).recharge(accountEditText.getText().toString());
				result = XmlHelper.getTagValue(rechargeResult, "RecargaResult");
				
			} catch(Exception error) {
				// The exception message becomes the text shown in the dialog.
				result = error.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			setLoading (false);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder (PrimeraRecargaActivity.this);
			alertDialog
			.setTitle("Mensaje")
			.setMessage ((String) result)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// The OK button needs no action here; the dialog closes on its own.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			  })
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			
		}
		
	}
	
	
    public void OnClickRecargar(View  view) {
        EditText accountEditText = (EditText) findViewById(R.id.accountEditText);
        // Only exactly 10 characters that parse as a long start the request. For example,
        // 5512345678 passes, while 55-1234567 fails to parse and the click does nothing.
        if (accountEditText.getText().toString().length() == 10) {
    	try {  
    		Long.parseLong(accountEditText.getText().toString());
    		setLoading(true);
    		new RechargeTask().execute();
    	} catch(Exception error) { }
    }
    }
    
    @Override
    protected void onCreate(Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primera_recarga);
    }

}
