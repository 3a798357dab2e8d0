/*
 * Main menu screen: its buttons open the other screens or outside web pages, and one button
 * fetches account balances in the background. A BalanceFetcher runs on its own thread and calls
 * the GetBalance SOAP operation once per platform with the stored user name and password. It turns
 * each reply into CarrierBalance entries plus a status text, then posts itself to the handler
 * built in onCreate on the main looper. The handler hides the progress bar and either prints the
 * status text or lists the balances in a dialog through CarrierBalanceAdapter. Which buttons stay
 * visible depends on the platform count and page size held by the shared app instance.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import common.util.HttpClientFactory;
import brisabex.recargat.R;

public class MainActivity extends Activity {

	/**
	 * Created in onCreate on the main thread's looper. The fetcher thread posts its result here,
	 * so it must exist before any balance request starts.
	 */
	Handler handler = null;

	/**
	 * One row of the balance dialog: a display name (a carrier, a platform, or the fixed word
	 * Balance) and its amount.
	 */
	public static class CarrierBalance {
		public CarrierBalance(String  n, Double  b) {
			name   = n;
			balance = b;
		}
		public String  name;
		public Double  balance;
	}


	/**
	 * Work item for one balance request. The handler reads status and balances from the instance
	 * it receives, so each request uses a fresh one.
	 */
	class BalanceFetcher implements Runnable {

		/**
		 * Text shown when no balance is parsed. Each platform overwrites it, so after the loop it
		 * holds the last platform's outcome.
		 */
		public String status = "";
		/**
		 * Collects entries across all platforms. Whether it is empty decides the message code sent
		 * at the end.
		 */
		public List<CarrierBalance> balances = new ArrayList<CarrierBalance>();
		private double total = -1;

		public BalanceFetcher(MainActivity owner) {
			this.owner = owner;
		}
		public MainActivity owner;

		@Override
		public void run() {
			// With a single platform, the one global amount is labelled Balance instead of with
			// the platform name.
			int countMax = ATRecargaApp.Platform.values().length;
			
			for(ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()) {
				try {					
					final String METHOD_NAME = "GetBalance";
					final String WSDL_TARGET_NAMESPACE =	"http://soap-service.example/";
					final String SOAP_ACTION 		   = 	"http://soap-service.example/GetBalance"; 
					
					// Each platform has its own service address, but the same SOAP action and
					// credentials are sent to all of them.
					final String URL = ATRecargaApp.getInstance().getMachineUrl (platform); 
					SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME);
			 			ATRecargaApp atr = ATRecargaApp.getInstance();
			        request.addProperty("user", atr.userName);
			        request.addProperty("password", atr.password);
			        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			        envelope.dotNet = true;
			        envelope.setOutputSoapObject(request);
			        HttpClientFactory.configure();
			        
			        HttpTransportSE httpTransport = new HttpTransportSE(URL);        
			        httpTransport.call(SOAP_ACTION, envelope);
		
			        SoapPrimitive object = (SoapPrimitive) envelope.getResponse();
			        String response = object.toString();
			  			        
			        // US currency format, e.g. 1234.5 becomes $1,234.50.
			        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
			        
			        // Two reply shapes are read: a single <global> total, or a <root> holding
			        // repeated <carrier> blocks. Any other text becomes the status as it is.
			        int n_start = response.indexOf("<global>");
			        if (n_start>=0) {
			        	response = response.substring(n_start+"<global>".length());
			        	// Keeps only the text up to </global>, e.g. <global>150.25</global> yields
			        	// 150.25. A reply without the closing tag throws here, and the outer catch
			        	// stores the exception message.
			        	response = response.substring(0, response.indexOf("</global>"));
				        double gb = Double.parseDouble(response);
				    	status = "Balance "+formatter.format(gb);				        
				    	if(countMax == 1) {
				    		balances.add (new CarrierBalance("Balance", gb));
				    	} else {
				    		balances.add (new CarrierBalance(platform.toString(), gb));
				    	}
				        			        				        
			        } 
			        else  {
			        	
			        
				        n_start = response.indexOf("<root>");
				        if (n_start<0) {
				        	status = response;
				        } else {
						
					    	// Clears the status so that only the carrier lines built below are
					    	// shown for this reply.
					    	status = "";
				        	response = response.substring(n_start+"<root>".length());
				        		
				        	int index1;
				        	double balance;
				        	
				        	// Each pass cuts the reply past one carrier block, so the loop ends
				        	// when no further <carrier> tag remains.
				        	while ( (index1=response.indexOf("<carrier>"))>=0 ) {
				        		try {
				        			
					        		response = response.substring(index1+"<carrier>".length());
					        		
					        		index1 = response.indexOf("<name>");
					        		String name = "";
					        		if (index1>=0) {
					        			response = response.substring(index1 + "<name>".length());
					        			index1 = response.indexOf("</name>");
					        			name = "" + response.substring(0, index1);
					        			response = response.substring(index1+"</name>".length());
					        		}
						        	// A carrier without a <balance> tag is listed with 0.
						        	balance = 0;
					        		index1 = response.indexOf("<balance>");
					        		if (index1 >= 0) {
					            		response = response.substring(index1+"<balance>".length());
					        			index1 = response.indexOf("</balance>");
				        				String ss = response.substring(0, index1);
					        			balance = Double.parseDouble(ss);
					            		response = response.substring(index1+"</balance>".length());
					        		}
					        		// Moves past the end of this block before the next <carrier>
					        		// search, so tags already read are not seen again.
					        		index1 = response.indexOf ("</carrier>");
					        		response = response.substring(index1+"</carrier>".length());
					        		
				        			balances.add (new CarrierBalance(name, balance));
				        			
				        			// align the account name
				        			if (name.length() < 16) {
				        				// Pads short names with tabs. A 3-character name gets
				        				// 1+(16-3)/2 = 7 tabs and a 15-character name gets 1,
				        				// while names of 16 or more characters get none.
				        				for(int n_=1+(16-name.length())/2;n_>0;n_--)
				        					name += "\t";
				        			}
				        			status += (name) + formatter.format(balance) + "\n";
				        			
				        		} catch(Exception ee) {
				        			// skip the remaining carriers of this platform
				        			break;
				        		}
				        	}
					        			
			        	}
			        }
		        	
				} catch(Exception e) {
			    	// A failure on one platform only replaces the status; the loop still tries the
			    	// remaining platforms.
			    	status = (e.getMessage());
			    }		
			 
			}
			
			// Code 1 means show the status text and code 2 means show the balance list. The
			// fetcher itself travels as the message object.
			owner.handler.obtainMessage(balances.isEmpty() ? 1 : 2, this).sendToTarget();			
		}

	}
	
	/**
	 * Both progress helpers change views, and they are called from the click handler and the
	 * message handler, both on the main thread.
	 */
	private void hideProgress() {
		((ProgressBar) findViewById (R.id.progressBar1)).setVisibility( ProgressBar.INVISIBLE );
	}
	private void showProgress() { 
		((ProgressBar) findViewById (R.id.progressBar1)).setVisibility( ProgressBar.VISIBLE );		
	}
	
	/* Tabla de CarrierBalance */

	static class CarrierBalanceAdapter extends BaseAdapter {

		/**
		 * Feeds CarrierBalance rows to the dialog's list. It holds the list it is given, not a
		 * copy.
		 */
		Context context;
		List<CarrierBalance> balances;
		
		public CarrierBalanceAdapter(Context context, List<CarrierBalance> balances) {
			this.balances = balances;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return balances.size();
		}

		@Override
		public Object getItem(int position) {
			return balances.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row view when the list passes one and inflates carrier_balance_row
		 * otherwise. It then fills in the name and the amount in US currency.
		 */
		@Override
		public View getView(int  position, View  convertView, ViewGroup  parent) {
			View vi=convertView;
			if(convertView==null)
				vi = LayoutInflater.from(context).inflate(R.layout.carrier_balance_row, null);
			
			if(vi == null)
        			return null;
			
			NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
			CarrierBalance balance= (CarrierBalance) getItem(position);
			((TextView)vi.findViewById(R.id.carrierNameTextView)  ).setText(balance.name);
			((TextView)vi.findViewById(R.id.BalanceTextView)).setText (formatter.format(balance.balance));
			
			return vi;
		}
		
	}

	/**
	 * Builds a new dialog on each call; the apply button only dismisses it.
	 */
	private void showBalances(List<CarrierBalance> balancesList) {
		// prepare a dialog with the balances
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.balance_dialog, null);
		final ListView balancesListView = (ListView) layout.findViewById(R.id.BalancesListView);
		((Button)layout.findViewById(R.id.applyButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			dialog.dismiss();
				
			}
		});
		CarrierBalanceAdapter adapter = new CarrierBalanceAdapter(MainActivity.this, balancesList);
		balancesListView.setAdapter(adapter);
		dialog.setTitle("SALDO");
	    dialog.setContentView(layout);
	    dialog.show();
	}

	
	public void OnClickCambioPassword(View  view) {
		Intent intent = new Intent (getApplicationContext(), ChangePassword.class);
		startActivity(intent);		
	}

	
    /**
     * Every click starts a new thread with its own fetcher. The status line shows a waiting
     * message until the handler replaces it.
     */
    public void OnClickGetBalance(View  view) {
    	showProgress();
    	((TextView) this.findViewById(R.id.balanceTextView)).setText("obteniendo balance...");

        try {
            new Thread(new BalanceFetcher(this)).start();
        } catch (Exception ee) {
        }
    }
    
    
    /**
     * Sends the EXIT flag together with CLEAR_TOP, the same extra this activity checks in onCreate
     * to close itself.
     */
    public void OnClickGetTransactions(View  view) {
    	Intent intent = new Intent (getApplicationContext(), TransactionsActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra ("EXIT", true);
    	startActivity(intent);
    }
    

    
    public void OnClickNotificarPago (View  view) {
    	Intent intent = new Intent (getApplicationContext(), NotificacionPagoActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    }
        
    public void OnClickPrimeraRecarga (View  view) {
    	Intent intent = new Intent (this, PrimeraRecargaActivity.class);
    	startActivity(intent);
    }
	
    public void OnClickRecarga(View  view) { 

    	Intent intent = new Intent (getApplicationContext(), CarriersListActivity.class);
    	startActivity(intent);
    }
    
    /**
     * Brings the login screen forward with CLEAR_TOP, which removes activities above it in the
     * task, and passes the EXIT flag.
     */
    public void OnClickSalir (View  view) {
	 	Intent intent = new Intent (getApplicationContext(), LoginActivity.class);
	 	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 	intent.putExtra ("EXIT", true);
	 	startActivity(intent);
    }
    
    
    
    // Traspaso
    public void OnClickTraspaso (View  view) {

		// With several platforms the user picks one first. The chosen index maps straight to
		// Platform.values() because the items are built in that same order. With one platform the
		// client screen opens directly.
		if (ATRecargaApp.Platform.values().length > 1) {
	        final CharSequence[] items = new CharSequence[ATRecargaApp.Platform.values().length];
	        int i = 0;
	        for(  ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
	        	items[i++] = " "+platform.toString();
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Seleccione plataforma");
	        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {

   	    			// Stored on the shared app instance before the next screen starts.
   	    			ATRecargaApp.getInstance().platform = ATRecargaApp.Platform.values()[item];
   	                Intent intent = new Intent(getApplicationContext(), SelectClientActivity.class);
   	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	                startActivity(intent);

	      
	                dialog.dismiss();
	            }
	        });
	        builder.show();
		} else {
			Intent intent = new Intent (getApplicationContext(), SelectClientActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
		}

    }

	
	// Asistente Virtual
    public void OnClick_escuelaTenderosBtn (View  view) {
       // Opens a fixed web page in whatever app handles viewing links.
       Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
       intent.setData(Uri.parse("https://www.escueladetenderos.com"));
       startActivity(intent);
    }

	// Ofertas
	public void OnClick_pideOfertasBtn (View  view) {
		 Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	   intent.setData(Uri.parse("https://www.tiendared.net"));
	   startActivity(intent);
	}
    

	/**
	 * Opens the product list with operator_id fixed to "1".
	 */
	public void OnClick_pruebasBtn (View  view) {
		Intent intent = new Intent(getApplicationContext(), SkusListActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra ("operator_id", "1");
		startActivity(intent);
	}
	
	public void OnQryNotificacionesPagoActivity (View  view) {
    	Intent intent = new Intent (getApplicationContext(), QryNotificacionesPagoActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
	}

    WebView webView;
    
    /**
     * Returning false lets the WebView load each link itself instead of handing it to another app.
     */
    private class InternalWebViewClient extends WebViewClient {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
    }

    /**
     * Shows the web view, enables JavaScript, fits wide pages to the screen with zoom controls,
     * and loads the default platform's sticker page.
     */
    void setupWebView() {
    	webView = (WebView) this.findViewById(R.id.webView1);
    	webView.setVisibility(View.VISIBLE);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setBuiltInZoomControls(true);
    	
    	webView.setWebViewClient(new InternalWebViewClient());
    	webView.loadUrl (ATRecargaApp.getInstance().getStickerUrl (ATRecargaApp.Platform.default_platform));
    }
        
    @Override
    protected void onCreate(Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // A pending password change sends the user to that screen and skips building this one.
        if(ATRecargaApp.getInstance().mustChangePassword) {
    	    Intent intent = new Intent(this, ChangePassword.class);
    	    startActivity(intent);
            return;
        }
        
        // An EXIT flag in the starting intent closes the shared printer and finishes this
        // activity.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            ATRecargaApp.getInstance().printer.close();
            finish ();
        }

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_menu);
        
        // Bound to the looper of the thread running onCreate, which is the main thread, so
        // handleMessage may change views.
        handler = new Handler (Looper.myLooper()) {
              @Override
              public void handleMessage(Message msg) {
            	hideProgress();
            	
            	BalanceFetcher bf = (BalanceFetcher) msg.obj;  
                switch(msg.what) {
                case 1: // plain status text
                	TextView balanceTextView = (TextView) findViewById(R.id.balanceTextView);                	
                	balanceTextView.setText (bf.status);
                	break;
                case 2: // got the balance for each company				
    				// The dialog is skipped while the activity is finishing, since a dialog needs
    				// a live window.
    				if (!isFinishing())
    					showBalances(bf.balances);
                	
                	TextView balanceTextView_ = (TextView) findViewById(R.id.balanceTextView);
                	balanceTextView_.setText ("");
                    break;
                }      
              }
    	};
    	
    	
    	try {
            // A page size of 1 hides both payment notification buttons. Failures to find them are
            // ignored.
            if (ATRecargaApp.getInstance().pageSize == 1) {   
        	 	((Button) findViewById(R.id.notificar_pago)).setVisibility( View.GONE   );
        	 	((Button) findViewById(R.id.status_notificacion)).setVisibility(View.GONE);
            }
    	} catch(Exception error) {   	}


    	// with several platforms the payment notification buttons are hidden
        if (ATRecargaApp.Platform.values().length > 1) {
        	try {
        	 	((Button) findViewById(R.id.notificar_pago)).setVisibility( View.GONE   );
        	 	((Button) findViewById(R.id.status_notificacion)).setVisibility(View.GONE);
        	} catch(Exception error) {        		
        	}
         }

        // The first-recharge shortcut is always hidden on this screen.
        findViewById(R.id.gotoPrimeraRecargaImageButton).setVisibility (View.GONE);

        /** full screen web view **/
		setupWebView();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu  menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem  item) {
        // Handle item selection
        switch (item.getItemId()) {
        // This menu item is consumed with no action; other items go to the default handling.
        case R.id.en_personal_gps:
            return true;
        }
	    return super.onOptionsItemSelected(item);
    }


}
