/*
 * Lets the user report a bank deposit: pick a receiving account, enter reference, amount, date,
 * time, payment method and optional RFC, and optionally attach a photo of the receipt. Accounts
 * come from a hand-built SOAP GetDataSet call parsed by AccountXmlParser, while RFCs and payment
 * methods come from PacksService. A confirmed form is first checked with
 * AccountWebService.verifyDeposit, then sent as a ksoap2 PayNotification call. All network work
 * runs on plain threads and reports back through one Handler, whose arg1/arg2 pair selects the UI
 * update. selectedAccountId and photoCapture.fileName are the shared state that tie account
 * selection and image attachment to the final request.
 */
package brisabex.darc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;
import androidx.core.content.ContextCompat;
import common.util.AsyncTaskBase;
import common.util.HttpClientFactory;
import java.util.LinkedHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import brisabex.darc.util.DatePickerFragment;
import brisabex.darc.util.PopupBuilder;
import brisabex.darc.soap.PacksService;
import brisabex.recargat.R;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Form views and selectedAccountId are read by the UI thread and by worker threads; workers report
 * results by posting to handler or, for accounts, through runOnUiThread.
 */
public class NotificacionPagoActivity extends Activity  {

	/**
	 * Read by the validator on the UI thread and again by submitNotification on a worker thread,
	 * which builds the request from their current text.
	 */
	EditText referenceInput;
	EditText amountInput;
	EditText depositDateInput;
	EditText depositTimeInput;
	ListView accountsList;
	/**
	 * Besides feeding the list, it resolves the chosen account from selectedAccountId for both
	 * validation and submission.
	 */
	AccountAdapter accountAdapter;
	/**
	 * Message protocol: arg1 1 is the notification flow (arg2 2 success, 3 error, 4 verification
	 * result), arg1 2 is an account tap with the account id in arg2, and arg1 3 is spinner data
	 * (arg2 1 RFCs, 2 payment methods).
	 */
	Handler handler;
	/**
	 * Owns the receipt preview and marks whether an image should be uploaded.
	 */
	PhotoCapture photoCapture;
	
	/**
	 * Fetches RFCs on a worker thread and posts them as arg1 3, arg2 1; every exception is
	 * dropped, so on failure no message arrives and the RFC spinner keeps its current contents.
	 */
	private void loadRfcs() {
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PacksService packSvc = new PacksService();
					ATRecargaApp app = ATRecargaApp.getInstance();
					List<PacksService.RfcEntry> rfcs = packSvc.fetchRfcs(app.userName,app.password,app.appCode);
					Message msg = new Message();
					msg.arg1 = 3;
					msg.arg2 = 1;
					msg.obj = rfcs;
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		});
    	t.start();
	}
    
    /**
     * Called from handler case 2 with the id of the account just chosen; posts the result as arg1
     * 3, arg2 2. Only JSONException is caught, and then nothing is posted.
     */
    private void loadPaymentMethods(final int operatorId) {
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PacksService packSvc = new PacksService();
					ATRecargaApp app = ATRecargaApp.getInstance();
					List<PacksService.PaymentMethod> paymentMethods = packSvc.fetchPaymentMethods(app.userName, app.password,app.appCode,operatorId);
					Message msg = new Message();
					msg.arg1 = 3;
					msg.arg2 = 2;
					msg.obj = paymentMethods;
					handler.sendMessage(msg);
				} 
				catch (JSONException jsex) {
					jsex.printStackTrace();
				}
			}
		});
    	t.start();
	}
    
	/**
	 * Kept as fields because both the validator and submitNotification read their selected items.
	 */
	Spinner paymentMethodSpinner = null;
	Spinner rfcSpinner = null;
	
	/**
	 * Gives the payment spinner a single blank entry, so getSelectedItem returns "" rather than
	 * null until methods for an account arrive.
	 */
	private void initPaymentSpinner() {
		List<String> spinnerArray =  new ArrayList<String>();
		spinnerArray.add("");
		Spinner sItems = (Spinner) findViewById(R.id.SpinnerFormaPago);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
		//Set the ArrayAdapter to the Spinner    
		sItems.setAdapter(adapter);     
	}
	
    /**
     * Applies the icon font from the app assets to the clip label.
     */
    private void loadIconFont() {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        TextView iconTextView = (TextView)findViewById(R.id.cliptext);
        iconTextView.setTypeface(font);
    }
    
	/**
	 * 0 means nothing chosen and fails validation; the placeholder account built when loading
	 * fails also has id 0, so it counts as not chosen.
	 */
	int selectedAccountId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificacion_pago);
		// setDefaultNightMode is process-wide, so it forces the light theme for every AppCompat
		// screen, not just this one.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		referenceInput = (EditText) this.findViewById(R.id.reference);
		amountInput = (EditText) this.findViewById(R.id.amount);
		accountsList = (ListView) this.findViewById(R.id.ListCuentas);
		paymentMethodSpinner = (Spinner) this.findViewById(R.id.SpinnerFormaPago);
		rfcSpinner = (Spinner) this.findViewById(R.id.SpinnerRFCs);
		loadIconFont();
		initPaymentSpinner();
        
        final TextView labelCuenta = (TextView)this.findViewById(R.id.label_cuenta);
        final LinearLayout cuentaLayout = (LinearLayout)this.findViewById(R.id.linear_cuenta);
        // The account list starts collapsed; tapping the label toggles it, and handler case 2
        // collapses it again after a choice.
        cuentaLayout.setVisibility(View.GONE);
        labelCuenta.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		cuentaLayout.setVisibility(cuentaLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        	}
		});
        
        depositDateInput = (EditText)this.findViewById(R.id.fechaDepositoET);
        depositDateInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				DatePickerFragment picker = new DatePickerFragment();
		        picker.setDateField((EditText)v);
		        // Calendar is lenient, so a negative month rolls back into the previous year: in
		        // February (month 1) the set value is -2, giving November of last year.
		        Calendar minCal = Calendar.getInstance(); minCal.set(Calendar.MONTH, minCal.get(Calendar.MONTH) -3);
		        Calendar maxCal = Calendar.getInstance();
		        picker.setDateRange(minCal,maxCal);
		        picker.show(fm, "Fecha del deposito");
			}
		});
        
        depositTimeInput = (EditText)this.findViewById(R.id.horaDeposito);
        depositTimeInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens in 24-hour mode at 00:00; accepting without change writes "00:00", which
				// the validator rejects.
				TimePickerDialog timeDlg = new TimePickerDialog(NotificacionPagoActivity.this, new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Zero-pads both parts, e.g. hour 9, minute 5 becomes "09:05".
						depositTimeInput.setText(String.format("%02d:%02d",hour,minute));
					}
				}, 00, 00, true);
				timeDlg.setTitle("Hora de deposito");
				timeDlg.show();
			}
		});
        
        accountAdapter = new AccountAdapter(this);
        // Loading is asynchronous; the list shows nothing until the worker hands its result to the
        // UI thread.
        accountAdapter.loadAccounts();
        accountsList.setAdapter(accountAdapter);
        final Button acceptButton = (Button)this.findViewById(R.id.AceptBtn);
        
        
        // Created on the main thread with no explicit Looper, so it runs callbacks on the main
        // looper and worker threads may post to it.
        handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case 1:
						switch (msg.arg2) {
							case 1:
								acceptButton.setText("*** Notificando..  ***");
								acceptButton.setBackgroundColor(Color.GREEN);
								acceptButton.setFocusable(true);
								acceptButton.requestFocus();
								break;
								
							case 2:
								// Success restores the button and clears only reference and
								// amount; account, date, time and photo stay for the next
								// notification.
								setProgressVisible(false);
								acceptButton.setEnabled(true);
								acceptButton.setBackgroundColor(Color.LTGRAY);
								acceptButton.setText("Aceptar.");
								referenceInput.setText("");
								amountInput.setText("");
								showMessage("Notificacion EXITOSA", "La notificacion ha sido registrada con exito. Folio "+ ((PhotoCapture.PaymentResult)msg.obj).folio);
								break;
							case 3:
								setProgressVisible(false);
								acceptButton.setEnabled(true);
								acceptButton.setBackgroundColor(Color.LTGRAY);
								acceptButton.setText("Aceptar.");
								showMessage("Notificacion ERROR",((PhotoCapture.PaymentResult)msg.obj).comment);
							break;
							
							case 4:
								// Result of verifyDeposit; the worker sends a result with
								// returnCode -1 when the call throws.
								AccountWebService.DepositVerifyResult verifyResult = (AccountWebService.DepositVerifyResult)msg.obj;
								// No objection from the server: re-enter the validator with a null
								// view, which skips the confirmation popup and submits.
								if(verifyResult == null || verifyResult.returnCode == 0) {
									OnClickBtnAceptar(null);
									break;
								}
								
								// Any other code, including -1, shows the server text and leaves
								// the choice to the user; Notificar submits anyway.
								final AlertDialog.Builder alertDlg = new AlertDialog.Builder(NotificacionPagoActivity.this);
								alertDlg.setTitle("Mensaje");
								alertDlg.setMessage(verifyResult.message);
								alertDlg.setPositiveButton("Notificar", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										OnClickBtnAceptar(null);
									}
								});
						
								alertDlg.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Cancelling only swaps the progress bar back for the
										// accept button; the form keeps its values.
										setProgressVisible(false);
									}
								});
								AlertDialog alertDialog = alertDlg.create();
								alertDialog.show();
								break;

						}
						break;
					case 2:
						// Account tap: the id becomes the selection before the list is redrawn, so
						// getView moves the check icon to the new row.
						selectedAccountId = msg.arg2;
						BankAccount acc = accountAdapter.getSelectedAccount();
						accountAdapter.notifyDataSetChanged();
						labelCuenta.setText("Cuenta "+ acc.accountNumber);
						cuentaLayout.setVisibility(View.GONE);
						// Payment methods depend on the chosen account, so each selection replaces
						// the spinner contents.
						loadPaymentMethods(selectedAccountId);
						break;
					case 3:
						switch (msg.arg2) {
							case 1: {
								// The leading blank entry lets the user leave the invoice RFC
								// empty.
								List<String> data = new ArrayList<String>();
								data.add("");
								for (PacksService.RfcEntry rfcEntry : (List<PacksService.RfcEntry>)msg.obj) {
									data.add(rfcEntry.rfc);
								}
								Spinner pack_spinner= (Spinner) findViewById(R.id.SpinnerRFCs);
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NotificacionPagoActivity.this, android.R.layout.simple_spinner_dropdown_item, data);
								pack_spinner.setAdapter(dataAdapter);
								break;
							}
							
							case 2:
								List<String> data = new ArrayList<String>();
								for (PacksService.PaymentMethod paymentMethod: (List<PacksService.PaymentMethod>)msg.obj) {
									data.add(paymentMethod.name);
								}
								// Keeps the spinner from being empty when the account has no
								// methods.
								if(data.size() == 0)
									data.add("");
								Spinner pack_spinner= (Spinner) findViewById(R.id.SpinnerFormaPago);
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NotificacionPagoActivity.this, android.R.layout.simple_spinner_dropdown_item, data);
								pack_spinner.setAdapter(dataAdapter);
								break;
						}
						break;
				}
				// Returning false lets Handler.handleMessage also run; the base implementation
				// does nothing.
				return false;

			}
		});
        
        // the RFCs' answer goes to the handler, so it is asked for once the handler is set
        loadRfcs();
        ImageView preview = (ImageView)this.findViewById(R.id.comprobanteImg);
        // Built after the handler and loaders; the constructor puts the camera icon into the
        // preview.
        photoCapture = new PhotoCapture(preview);
	}
	
	/**
	 * fileName is the upload flag: non-empty means the preview holds a captured or picked bitmap
	 * to send, empty means send no image.
	 */
	class PhotoCapture {
		ImageView preview;
		String fileName = "";

		/**
		 * Filled by submitNotification and posted as msg.obj: success and folio come from the
		 * server, comment holds the server text or the exception message.
		 */
		public class PaymentResult {
			public Boolean success;
			public String comment, folio;
		}

		public PhotoCapture(ImageView previewView) {
			preview = previewView;
			previewView.setImageResource(R.drawable.camara);
		}

		/**
		 * Request code 1 routes the result to onCameraResult; when no camera app resolves the
		 * intent, nothing happens.
		 */
		private void launchCamera() {
			Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (camera_intent.resolveActivity(NotificacionPagoActivity.this.getPackageManager()) != null) 
				NotificacionPagoActivity.this.startActivityForResult(camera_intent, 1);
		}

		/**
		 * Runs on a worker thread and blocks on the network. It always returns a result; success
		 * stays false unless the server reports true.
		 */
		private PaymentResult submitNotification(final String imageTitle) {
			final PaymentResult result = new PaymentResult();
			result.success = false;
			result.folio = "";
			// Assumed non-null because the validator rejects a missing account before any
			// submission.
			final BankAccount account = accountAdapter.getSelectedAccount();
			
			final ATRecargaApp app = ATRecargaApp.getInstance();
			final String url = app.getMachineUrl(ATRecargaApp.Platform.default_platform);
			try {
				SoapObject request = new SoapObject("http://ws.example/", "PayNotification");
				MarshalBase64 writer = new MarshalBase64();
				
				// The image is re-encoded from the preview's bitmap, so the preview must hold a
				// BitmapDrawable, which setImageBitmap in the result handlers provides.
				if(photoCapture.fileName.length() > 0) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
					BitmapDrawable drawable = (BitmapDrawable) preview.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					// PNG is lossless, so Android ignores the quality argument of 100.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
					byte[] img = byteArrayOutputStream.toByteArray();
					try {
						request.addProperty("fcontent",img);
						request.addProperty("fileName",NotificacionPagoActivity.this.photoCapture.fileName);
					} catch(Exception e) {	}
				} else {
					request.addProperty("fcontent","");
					request.addProperty("fileName", "");
				}
				
				// Joins the two fields with seconds fixed at 00, e.g. a date text plus "09:05"
				// gives "<date> 09:05:00".
				String dateTime = String.format("%s %s:00", depositDateInput.getText().toString(), depositTimeInput.getText().toString());
				String amount = amountInput.getText().toString();
				String reference = referenceInput.getText().toString();
				final String paymentMethod = paymentMethodSpinner.getSelectedItem().toString();
				String rfc = "";
				// With no selection getSelectedItem returns null, toString throws, and rfc stays
				// "".
				try { rfc = rfcSpinner.getSelectedItem().toString(); } catch(Exception e) {  }
				
				request.addProperty("user", app.userName);
                request.addProperty("password", app.password);
                request.addProperty("ddMMyyyyHHmmss", dateTime);
                request.addProperty("bank", account.bank);
                request.addProperty("reference", reference);
                request.addProperty("amount", amount);
                // Sent as 0 here, while the verify request sends carrier as "".
                request.addProperty("carrier", 0);
                request.addProperty("bank_account", account.accountNumber);
                request.addProperty("forma_pago",paymentMethod);
                request.addProperty("rfc_factura",rfc);
                
                // Make the soap call.
                SoapObject response;
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                // Switches ksoap2 into its .NET-compatible encoding for this SOAP 1.2 envelope.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // Registers base64 marshalling so the byte[] fcontent property is serialized as
                // base64 text.
                writer.register(envelope);
                
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.call("http://ws.example/PayNotification", envelope);
                		
                response = (SoapObject) envelope.getResponse();
                // parseBoolean yields true only for "true" in any case; any other text counts as
                // failure.
                result.success = Boolean.parseBoolean(response.getProperty("success").toString());
                result.folio = response.getProperty("folio").toString();
                result.comment = response.getProperty("comment").toString();
			} catch (Exception e) {
				// Any failure, including a missing response property, is reported through comment
				// with success false and folio "".
				String msg = e.getMessage();
				Log.i("NotificacionPago", String.valueOf(msg));
				result.comment = "Excepcion en la llamada: "+ msg;
			}
            return result;
		}
		
		/**
		 * Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in the "data"
		 * extra, and that thumbnail is what gets uploaded.
		 */
		public void onCameraResult(int resultCode, Intent data) {
			if (resultCode == RESULT_OK) {
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				preview.setImageBitmap(photo);
				photoCapture.fileName = "AndComp.jpg";
			} else {
				// Cancel or failure restores the camera icon and clears the flag, so no image is
				// sent.
				preview.setImageResource(R.drawable.camara);
				photoCapture.fileName = "";
			}
			
		}
		
		/**
		 * Decodes the chosen content URI into the preview; the request code 2 comes from
		 * OnClick_abrirGaleria.
		 */
		public void onGalleryResult(int resultCode, Intent data) {
			if (resultCode == RESULT_OK) {
			try {
				Uri targetUri = data.getData();						
				// A missing URI target throws FileNotFoundException, an IOException, which falls
				// through to the reset below.
				InputStream picture = getContentResolver().openInputStream(targetUri);
				Bitmap bitmap = BitmapFactory.decodeStream(picture);
				picture.close();
				preview.setImageBitmap(bitmap);
				photoCapture.fileName = "AndComp.jpg";
				return;
				} 
				catch (IOException e) { }
			}
				
			// Reached on cancel or read failure.
			preview.setImageResource(R.drawable.camara);
			photoCapture.fileName = "";
		}
	}
	
	/**
	 * Single-button informational dialog used for the final success and error reports.
	 */
	private void showMessage(final String title, final String msg) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(NotificacionPagoActivity.this);
		alertDlg.setTitle(title);
		alertDlg.setMessage(msg);
		
		alertDlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDlg.show();
	}
	
	/**
	 * Swaps progress bar and accept button so the button cannot be tapped again while a request is
	 * pending.
	 */
	private void setProgressVisible(Boolean visible) {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		Button acceptButton = (Button)findViewById(R.id.AceptBtn);
		if(visible) {
			progressBar.setVisibility(View.VISIBLE); acceptButton.setVisibility(View.GONE);
		}
		else {
			progressBar.setVisibility(View.GONE); acceptButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Entered twice per notification: with a view it validates and shows the confirmation popup;
	 * with null, from handler case 4, it validates again and submits.
	 */
	public void OnClickBtnAceptar(View v) {
		String message = "";
		Boolean isValid = true;
		
		// The first failure message has no leading newline; later ones add one, e.g. no account
		// and amount 50 give ">Falta indicar cuenta\n>Monto mínimo 100".
		if(selectedAccountId == 0) {
			message+=">Falta indicar cuenta";
			isValid=false;
		}
		
		double amount = 0;
		try {
			// "99.5" parses but fails the minimum; "abc" throws and reports an invalid amount
			// instead.
			amount = Double.parseDouble(amountInput.getText().toString());
			if(amount < 100) {
				message+="\n>Monto mínimo 100";
				isValid = false;
			}
			// Rewrites the parsed value, so "150" becomes "150.0"; skipped when parsing throws.
			amountInput.setText(""+amount);
		}catch(Exception ex ) {
			message+="\n>Monto Invalido";
			isValid = false;
		}
		
		
		String reference = referenceInput.getText().toString().trim();
		// Checked after trimming: "abc" fails, " abcd " becomes "abcd" and passes.
		if(reference.length() <=3) {
			message+="\n>Referencia invalida";
			isValid = false;
		}
		referenceInput.setText(reference);
		
		if(depositTimeInput.getText().toString().equals("00:00")) {
			message+="\n>Hora invalida";
			isValid = false;
		}
		
		// Null when selectedAccountId matches no loaded account.
		BankAccount account = accountAdapter.getSelectedAccount();
		if(account == null) {
			message+="\n>Cuenta no seleccionada";
			isValid = false;
		}
		
		try {
			// Only a null selected item trips this, through toString throwing; the blank entry
			// counts as selected.
			String paymentMethod = paymentMethodSpinner.getSelectedItem().toString();
		} catch(Exception e ) {
			message+="\n>Forma de pago no seleccionada";
			isValid = false;
		}
		
		// All failures are shown together in one dialog and nothing is sent.
		if(!isValid) {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(NotificacionPagoActivity.this);
	        alertDlg.setTitle("ERROR datos ingresados");
	        alertDlg.setMessage(message);
	        
	        
	        alertDlg.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        
	        AlertDialog alertDialog = alertDlg.create();
	        alertDialog.show();
	        return;
		}
		
		// Null view means the server check already ran, so the notification goes out directly.
		if(v == null) {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					PhotoCapture.PaymentResult result = photoCapture.submitNotification("Comprobante");
					Message msg = new Message();
					msg.arg1 = 1;
					// Maps success to handler case 2 and failure to case 3.
					msg.arg2 = result.success?2:3;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			});
			thread.start();
			
			
		} else {
			// RFC and date-time are built the same way as in submitNotification so the server
			// verifies what will be sent.
			String rfc = "";
			try { rfc = rfcSpinner.getSelectedItem().toString(); } catch(Exception e) {  }
			String dateTime = String.format("%s %s:00", depositDateInput.getText().toString(), depositTimeInput.getText().toString());
			final AccountWebService.DepositVerifyRequest request = new AccountWebService.DepositVerifyRequest();
			request.invoiceRfc = rfc;
			request.carrier = "";
			request.amount = amount;
			request.reference = reference;
			request.bank = account.bank;
			request.password = ATRecargaApp.getInstance().password;
			request.user = ATRecargaApp.getInstance().userName;
			request.bankAccount = account.accountNumber;
			request.paymentMethod = paymentMethodSpinner.getSelectedItem().toString();
			request.dateTime = dateTime;
			
			final PopupBuilder popup = PopupBuilder.create(this);
			
			// LinkedHashMap keeps insertion order, so the popup lists the details in this order.
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			
			params.put("Cuenta", request.bankAccount);
			params.put("Banco", request.bank);
			params.put("Empresa", account.client);
			params.put("Titular", account.holder);
			params.put("Referencia", reference);
			params.put("Monto", ""+request.amount);
			params.put("Fecha depósito", request.dateTime);
			popup
					.addDetails(params)
					.setTitle("Confirmar notificación de depósito")
					.setAcceptButton("Aceptar", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Verification runs on a worker thread and reports as arg1 1, arg2 4.
							Thread thread = new Thread(new Runnable() {
								
								@Override
								public void run() {
									AccountWebService ws = new AccountWebService();
									AccountWebService.DepositVerifyResult result = null;
									try {
										result = ws.verifyDeposit(request);
									} catch(Exception e) {
										// A synthetic result with code -1 still reaches the
										// handler, so the user sees the error and may notify
										// anyway.
										result = new AccountWebService.DepositVerifyResult();
										result.returnCode = -1;
										result.message = "Error contactando al servidor: " + e.getMessage();
									}
									Message msg = new Message();
									msg.arg1 = 1;
									msg.arg2 = 4;
									msg.obj = result;
									handler.sendMessage(msg);
								}
							});
							thread.start();
							// Hides the accept button until handler case 2, 3 or a cancel brings
							// it back.
							setProgressVisible(true);
							popup.dismiss();
						}
					})
					.setCancelButton("Cerrar", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popup.dismiss();
						}
					}).show(findViewById(R.id.mainview));
		}
	}
	
	/**
	 * Request code 2 routes the picked content to onGalleryResult.
	 */
	public void OnClick_abrirGaleria(View source) {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Seleccione archivo a subir "),2);
	}
	
	/**
	 * Returns true only when the camera permission is already granted; otherwise it starts a
	 * request and returns false, and onRequestPermissionsResult launches the camera once granted.
	 */
	private Boolean checkCameraPermission() {
    	if(ContextCompat.checkSelfPermission(NotificacionPagoActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
    		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
    			// Waits in the background until the user answers the rationale dialog.
    			new AsyncTaskBase<Object, Object, Object>(){
    				// 0 while waiting, 1 for yes, 2 for no; volatile so the polling thread sees
    				// the value written by the dialog on the UI thread.
    				volatile int decision = 0;
    				@Override
					protected Object doInBackground(Object[] in) {
						// Polls once per second until a dialog button sets the decision.
						while(true)
						{
							if(decision != 0)
								break;
							try { Thread.sleep(1000); } 
							catch (InterruptedException e) { }
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						// Only a yes leads to the system permission request.
						if(decision == 1) {
							ActivityCompat.requestPermissions(NotificacionPagoActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
						}
					}
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						new AlertDialog.Builder(NotificacionPagoActivity.this)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle("Permiso de uso camara")
					    .setMessage("Se requiere el permiso de uso de camara para tomar foto del comprobante de pago, dar permiso de uso de camara ?")
					    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	decision = 1;
					        }
					    })
					    .setNegativeButton("No", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	decision = 2;
					        }
					     }).show();
					}
				}.execute();
    		}
    		else
    			ActivityCompat.requestPermissions(NotificacionPagoActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
    		
    		// The caller must not launch the camera yet.
    		return false;
    	}
    	return true;
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],final int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// Request code 2 is the camera permission; it shares the number with the gallery's
				// activity result, but the two arrive through different callbacks. An empty
				// grantResults array launches nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				    photoCapture.launchCamera();
				    
				return;
			}
		}
	}
	
	/**
	 * Launches at once when permission exists; otherwise the launch waits for the permission
	 * callback.
	 */
	public void OnClick_larzarCamara(View v) {
		if(!checkCameraPermission()) {
			return;
		}
		photoCapture.launchCamera();
	}
	
	/**
	 * 1 is the camera capture, 2 the gallery pick; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 1:
				photoCapture.onCameraResult(resultCode, data);
				break;
			case 2:
				photoCapture.onGalleryResult(resultCode, data);
				break;
		}
	}
	
	/**
	 * Static, so the inflater obtained from the first adapter's context is reused by later
	 * instances.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Expects a NewDataSet root holding any elements, each with cuenta_bancaria, banco, cliente,
	 * id and titular children; other elements are skipped whole.
	 */
	static class AccountXmlParser {
		/**
		 * A null namespace makes require skip the namespace check and match on type and name only.
		 */
		private static final String NAMESPACE = null;
		/**
		 * nextTag moves past the prolog to the root start tag; the stream is closed even when
		 * parsing throws.
		 */
		private static List<BankAccount> parse(InputStream in) throws IOException, XmlPullParserException {
		    try {
		        XmlPullParser parser = Xml.newPullParser();
		        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        parser.setInput(in, null);
		        parser.nextTag();
		        return parseAccountList(parser);
		    } finally {
		        
		    	in.close();
		    }
		}
		
		/**
		 * Encodes to UTF-8 bytes; the parser gets a null encoding and works it out from the input.
		 */
		private static List<BankAccount> parseAccounts(String xml) throws IOException, XmlPullParserException {
			InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return parse(in);
		}
		
		private static int parseId(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "id");
	        // An empty id gives "" and parseInt throws an unchecked NumberFormatException, which
	        // reaches the catch-all in loadAccounts.
	        int id = Integer.parseInt(readText(parser));
	        parser.require(XmlPullParser.END_TAG, NAMESPACE, "id");
	        return id;
		}
		
		private static String parseBank(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "banco");
	        String bank = readText(parser);
	        parser.require(XmlPullParser.END_TAG, NAMESPACE, "banco");
	        return bank;
		}
		
		/**
		 * Children may come in any order; each field parser leaves the parser on its end tag, so
		 * the loop stops at the END_TAG of any.
		 */
		private static BankAccount parseAccount(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "any");
			String client = null, accountNumber = null, bank = null, holder = null; int id = 0;
			while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) 
		            continue;
		            
		        String name = parser.getName();
		        if (name.equals("cuenta_bancaria")) {
		        	accountNumber = parseAccountNumber(parser);
		        }else if (name.equals("banco")) {
			        bank = parseBank(parser);
		        } else if (name.equals("cliente")) {
		        	client = parseClient(parser);
			    } else if(name.equals("id")) {
			    	id = parseId(parser);
			    } else if(name.equals("titular")) {
			    	holder = parseHolder(parser);
			    } else {
			    	skipElement(parser);
			    }
			}
			
			// Fields absent from the element stay null, except id, which stays 0, and holder,
			// which the constructor turns into "".
			return new BankAccount(client,accountNumber,bank,id,holder);
		}
		
		private static String parseClient(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "cliente");
	        String client = readText(parser);
	        parser.require(XmlPullParser.END_TAG, NAMESPACE, "cliente");
	        return client;
		}
		
		private static String parseAccountNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.require(XmlPullParser.START_TAG, NAMESPACE, "cuenta_bancaria");
	        String accountNumber = readText(parser);
	        parser.require(XmlPullParser.END_TAG, NAMESPACE, "cuenta_bancaria");
	        return accountNumber;
		}

		/**
		 * Children are consumed whole by parseAccount or skipElement, so the first END_TAG seen
		 * here closes NewDataSet.
		 */
		private static List<BankAccount> parseAccountList(XmlPullParser parser) throws IOException, XmlPullParserException {
			List<BankAccount> ret = new ArrayList<BankAccount>();
	        parser.require(XmlPullParser.START_TAG, NAMESPACE, "NewDataSet");
	        while(true) {
	        	int nXmlToken = parser.next();
	        	if(nXmlToken == XmlPullParser.END_TAG)
	        		break;
	        	if(nXmlToken != XmlPullParser.START_TAG)
	        		continue;
	        		
	        	String topTag = parser.getName();
	        	if(topTag.equals("any")) {
	        		BankAccount account = parseAccount(parser);
	        		if(account != null)
	            		ret.add(account);
	        	}else
	        		skipElement(parser);
	        }
	        return ret;
		}
		
		/**
		 * Leaves the parser on the element's end tag either way: after text via nextTag, and for
		 * an empty element like <banco></banco> because next already hit END_TAG, returning "".
		 */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			String result = "";
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
			    parser.nextTag();
			}
		        
		    return result;
		}
	    
		private static String parseHolder(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "titular");
	        String holder = readText(parser);
	        parser.require(XmlPullParser.END_TAG, NAMESPACE, "titular");
	        return holder;
		}
		
		/**
		 * Counts nesting depth from the current start tag: for <a><b/></a> it goes 1, 2 at b, 1 at
		 * b's end, 0 at a's end.
		 */
		private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
			if (parser.getEventType() != XmlPullParser.START_TAG) 
				throw new IllegalStateException();
			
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
	
	static class BankAccount {
		public String client, accountNumber, bank,holder;
		public int id;
		public BankAccount(String client,String accountNumber,String bank, int id, String titular) {
			this.id = id;
			this.client = client;
			this.accountNumber = accountNumber;
			this.bank = bank;
			// A null holder becomes "" so the row text never shows "null".
			this.holder = titular!=null?titular : "";
		}
	}
	
	/**
	 * Rows show each account with a check icon on the selected one; a tap posts the account id to
	 * the activity's handler instead of changing the selection itself.
	 */
	class AccountAdapter extends BaseAdapter {
		List<BankAccount> accounts;
		NotificacionPagoActivity activity;
		
		public AccountAdapter(Context context) {
			activity = (NotificacionPagoActivity)context;
			accounts = new ArrayList<BankAccount>();
			if(inflater == null)
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Linear search by id; null when none matches. With nothing chosen, id 0 matches the
		 * placeholder account if it is loaded.
		 */
		public BankAccount getSelectedAccount() {
			for(BankAccount acc : accounts) {
				if(acc.id == selectedAccountId)
					return acc;
			}
			return null;
		}
		
		/**
		 * Fetches and parses on a worker thread, then swaps the whole list on the UI thread; every
		 * failure ends in the single placeholder account.
		 */
		public void loadAccounts() {
			try {
	        	Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						ATRecargaApp app = ATRecargaApp.getInstance();
						// built apart from the adapter's list, which takes it on the UI thread
						List<BankAccount> accounts = new ArrayList<BankAccount>();
						
						try {
							// The SOAP body is built by hand; user values are escaped with
							// TextUtils.htmlEncode so characters like < and & stay valid XML.
							String url = app.getWsUrl(ATRecargaApp.Platform.default_platform);
							
							DefaultHttpClient httpclient = HttpClientFactory.createClient();
							HttpPost httpPost = new HttpPost(url);
							httpPost.setHeader("SOAPAction", "http://ws.example/GetDataSet");
							
							String webServRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
									+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
									+ "<soap:Body>"
									+ "<GetDataSet xmlns=\"http://ws.example/\">"
									+ "<request>"
									+ "<username>"+TextUtils.htmlEncode(String.valueOf(app.userName))+"</username>"
									+ "<password>"+TextUtils.htmlEncode(String.valueOf(app.password))+"</password>"
									+ "<licence>"+TextUtils.htmlEncode(String.valueOf(app.sessionToken))+"</licence>"
									+ "<sql_sentence>fa_banks|"+ app.errorCount +"</sql_sentence>"
									+ "<srcTable>any</srcTable>"
									+ "</request>"
									+ "</GetDataSet>"
									+ "</soap:Body>"
									+ "</soap:Envelope>";
							
							AbstractHttpEntity SOAP = new StringEntity(webServRequest, "UTF-8");
							SOAP.setContentType("text/xml");
							httpPost.setEntity(SOAP);

							// Blocking HTTP call; network errors fall into the outer catch.
							String response = EntityUtils.toString(httpclient.execute(httpPost).getEntity());
							
							try {
								String targetTag = "NewDataSet"; String endTargetTag = "/" + targetTag;
								// The cut ends one character past the closing tag.
								String xml = response.substring(response.indexOf('<' + targetTag), response.indexOf('<' + endTargetTag + '>')+ endTargetTag.length() +3 );
								accounts = AccountXmlParser.parseAccounts(xml);
							} catch (XmlPullParserException xmlEx) { accounts = null; }
							
						} catch(Exception e) {
							// Any failure, parse or network, is treated like an empty result.
							accounts = null;
						}
						if(accounts == null)
							accounts = new ArrayList<BankAccount>();

						// The placeholder uses id 0, so it is never a valid selection and tapping
						// it does nothing.
						if(accounts.size() == 0) {
							BankAccount notSetUp = new BankAccount("PROVEEOR NO DEFINIO CUENTA PARA NOTIFICAR DEPOSITOS", "00000000000", "BANCO NO VALIDO", 0, "Titular: xxx");
							accounts.add(notSetUp);
						}
						final List<BankAccount> loaded = accounts;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Replacing the list only on the UI thread keeps getCount and
								// getView consistent with what notifyDataSetChanged announces.
								AccountAdapter.this.accounts = loaded;
								notifyDataSetChanged();
							}
						});
					}
				});
				t.start();
			} catch(Exception e) { }
			
		}
		
		@Override
		public int getCount() {
			return accounts.size();
		}
		@Override
		public Object getItem(int pos) {
			return accounts.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			// Positions serve as ids; the account id travels in the row tag instead.
			return pos;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			BankAccount account = accounts.get(pos);
			if(account == null )
				return null;
			
			View view = convertView;
			// Reuses the recycled row when the list offers one, inflating only for new rows.
			if (view == null)
				view = inflater.inflate(R.layout.cuenta_bancaria_row, null);
			
			// The tag lets the click listener recover the account of a recycled row.
			view.setTag(account);
			
			ImageView iView = (ImageView)view.findViewById(R.id.imageView1);
			// Compared against the activity's live selection, so a redraw after handler case 2
			// moves the icon.
			int resId = account.id == activity.selectedAccountId? R.drawable.ic_launcher_accept : R.drawable.ghex;
			iView.setImageResource(resId);
			
			TextView text = (TextView)view.findViewById(R.id.cuenta_tv);
			text.setText(account.accountNumber);
			text = (TextView)view.findViewById(R.id.cliente_tv);
			text.setText(account.client);
			text = (TextView)view.findViewById(R.id.banco_tv);
			text.setText(account.bank);
			
			TextView holder = (TextView)view.findViewById(R.id.titular);
			holder.setText("Titular: "+account.holder);
			
			view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BankAccount ba = (BankAccount)v.getTag();
				// Tapping the current selection, including the placeholder while nothing is
				// chosen, posts nothing.
				if(ba.id == activity.selectedAccountId)
					return;
				
				Message msg = new Message();
        		msg.arg1 = 2;
        		msg.arg2 = ba.id;
        		activity.handler.sendMessage(msg);
				}
			});

			return view;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notificacion_pago, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
