/*
 * Queries payment notifications for a chosen date range from a web service, replaces the local
 * NotifycationPays table with the returned rows, and shows that table in an OptionSelector.
 * onCreate adds the selector and starts storage when write permission is already granted. It also
 * wires both date fields to a picker limited to the last three months. The query runs only once
 * permission is granted, inside an AsyncTaskBase whose background step fills the table and whose
 * post step reloads the selector only on success. A missing permission is requested with code 1
 * and handled in onRequestPermissionsResult.
 */
package brisabex.darc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.db.orm.DatabaseHelper;
import app.db.orm.OptionSelector;
import app.db.orm.SelectCallback;
import common.util.AsyncTaskBase;
import brisabex.darc.modelo.NotifycationPays;
import brisabex.darc.util.DatePickerFragment;
import brisabex.recargat.R;

public class QryNotificacionesPagoActivity extends Activity {	
	OptionSelector selector;
	
	/**
	 * Below API 23 this returns true. Otherwise, when the permission is missing, it asks with
	 * request code 1, going through an indefinite snackbar's OK action if a rationale should be
	 * shown. It then returns false so the caller stops, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean ensureStoragePermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Snackbar.make(findViewById(R.id.consulta_transacciones), R.string.permission_access2sdcard, Snackbar.LENGTH_INDEFINITE)
					.setAction(android.R.string.ok, new View.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.M)
						@Override
						public void onClick(View v) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					})
					.show();
				} else {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
				return false;
			}
		}
		return true;
	}	
	
	private void showDatePicker(TextView field, String tag){
		FragmentManager fm = getFragmentManager();
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		datePickerFragment.setDateField(field);
		Calendar minDate = Calendar.getInstance();
		// Subtracting from MONTH relies on Calendar's lenient normalization: on a January date,
		// month 0 minus 3 becomes October of the previous year.
		minDate.set(Calendar.MONTH, minDate.get(Calendar.MONTH) - 3);
		

		Calendar maxDate = Calendar.getInstance();
		// The selectable range ends at the current moment.
		datePickerFragment.setDateRange(minDate, maxDate);
        datePickerFragment.show(fm, tag);
	}
	
	public void OnClick_ConsultaTransacciones(View view) {
		if (ensureStoragePermission()){
			(new AsyncTaskBase<Object, Object, Object>() {
				@Override
		    	protected void onPreExecute() {
					super.onPreExecute();
					// Hides the form and shows the progress bar until onPostExecute.
					showProgress(true);
				}
				
				@Override
				protected Object doInBackground(Object[] params) {
					try{			
						String sFechaIni = ((TextView)findViewById(R.id.f1ET)).getText().toString();
						// Dates must be dd/MM/yyyy; an empty or malformed field throws
						// ParseException, which is caught below, so nothing is loaded.
						Date fechaIni = new SimpleDateFormat("dd/MM/yyyy").parse(sFechaIni);
						String sFechaFin = ((TextView) findViewById(R.id.f2ET)).getText().toString();
						Date fechaFin = new SimpleDateFormat("dd/MM/yyyy").parse(sFechaFin);									
						AccountWebService ws = new AccountWebService();
						AccountWebService.NotificationsResult res = ws.getNotificationPays(fechaIni, fechaFin);	    				
						
						// A null result or null rows become exceptions, so they are logged and the
						// method returns null.
						if(res==null){
						    throw new Exception("the call to ws.GetNotificationPays returns res==null");	
						}
						if(res.rows == null){
						    throw new Exception("the call to ws.GetNotificationPays returns res.tabla==null rc:"+res.returnCode+" res.msg:"+res.message);
						}
						
						//lets delete all rows from NotifycationPays
						DatabaseHelper db = new DatabaseHelper();
			    		// Old rows are cleared before the insert; a failed delete or VACUUM is
			    		// only logged, and the insert still proceeds.
			    		try {
			    			db.execute("delete from NotifycationPays");	
			    		} catch (Exception e) {
			    			Log.d("brisabex.QryNotificaciones", "Exception "+"execSQL " + e.getMessage());
			    		}
			    		
			    		try {
			    			db.execute("VACUUM;");	
			    		} catch (Exception e) {
			    			Log.d("brisabex.QryNotificaciones", "Exception "+"execSQL " + e.getMessage());
			    		}
						db.close();
						
						//load NotifycationPays with the returned rows
						NotifycationPays item = new NotifycationPays();
						// One NotifycationPays instance is reused, with its fields overwritten for
						// each row before Insert; a failed Insert is logged without stopping the
						// loop.
						for(AccountWebService.NotificationItem nit : res.rows){
							item.Banco = nit.bank;
							item.estado = nit.status;
							item.fechaDeposito = nit.depositDate;
							item.fechaNotificacion = nit.notificationDate;
							item.id = nit.id;
							item.Informacion = nit.info;
							item.Monto = nit.amount;
							item.Referencia = nit.reference;
							Log.d("brisabex.QryNotificaciones", "Intentando agregar registro");
							if(!item.Insert()){
			    				Log.d("brisabex.QryNotificaciones", "Error agregando registro en NotifycationPays");
			    			}
						}				
						
						return res;					
			    	}
			    	catch (Exception e) {
			    		Log.d("brisabex.QryNotificaciones", "Exception "+e.getMessage());
			    	}
					// Null tells onPostExecute not to reload the selector.
					return null;
				}
				
				@Override
		    	protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if(result != null) {
						// Reads the freshly filled table back, giving each column a space-padded
						// alias; the selection callback does nothing.
						selector.load("select id '   ID   ', fechaDeposito ' FechaDeposito ', " +
								" Banco '        Banco        ', " +
								"Monto '  Monto  ', " +
								"Referencia '          Referencia          ', " +
								"estado '          Estado          ', " +
								"Informacion '                Informacion                ' " +
								"  from NotifycationPays", new SelectCallback(){
							@Override
							public void onSelected(String[] item) {
							}
						});
					}
		    		// The progress bar is hidden on both success and failure.
		    		showProgress(false);
		    	}
			}).execute(this);
		}
	}
	
	/**
	 * Swaps the query form and the progress bar so only one of them is visible.
	 */
	public void showProgress(Boolean show){
		if(show){
			findViewById(R.id.consulta_transacciones).setVisibility(View.GONE);
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.consulta_transacciones).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qry_notificaciones_pago);
		androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gview);
		selector = new OptionSelector(this);
		selector.setId(R.id.selectoption_id);
		
		layout.addView(selector);
		
		// Storage starts here only when permission already exists; otherwise
		// onRequestPermissionsResult starts it.
		if(ensureStoragePermission()){
			ATRecargaApp.getInstance().initStorage();			
		}
		
		EditText dateField = (EditText) findViewById(R.id.f1ET);
		// Both date fields open the picker on tap, and the tag names which date is being set.
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker((TextView) v, "Fecha inicio");
			}
		});
		
		dateField = (EditText) findViewById(R.id.f2ET);
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker((TextView) v, "Fecha final"); 
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches ensureStoragePermission. Storage starts only on a single granted
		// result, and otherwise a toast repeats the permission message. The query is not rerun, so
		// the user must tap again.
		if (requestCode == 1) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ATRecargaApp.getInstance().initStorage();
			} else {
				Toast.makeText(this, R.string.permission_access2sdcard, Toast.LENGTH_LONG).show();
			}
		}
	}	
}
