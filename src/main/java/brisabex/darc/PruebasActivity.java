/*
 * Test screen with two parts. A button handler fetches the balance for the app's stored user name
 * and password on a background thread and logs it. onCreate sets up a tab layout with two tabs and
 * a badge on the first.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import brisabex.darc.soap.transactWs;
import brisabex.recargat.R;

public class PruebasActivity extends Activity {
	private String logTag = "brisabex pruebas";
	
	/**
	 * The web call runs off the main thread. On an IOException or XmlPullParserException, result
	 * stays null and String.valueOf logs it as the text null.
	 */
	public void OnClickBtnAceptar(View v){
		(new Thread(new Runnable() {
			@Override
			public void run() {
				transactWs ws = new transactWs();
				String result = null;
	    		try {
	    			result = ws.getBalance(ATRecargaApp.getInstance().userName, ATRecargaApp.getInstance().password);
	    		} catch (IOException e) {
					e.printStackTrace();
	    		} catch (XmlPullParserException e) {
					e.printStackTrace();				
				}
				Log.d(logTag, String.valueOf(result));
			}
		})).start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pruebas);
		androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		TabLayout tabLayout = (TabLayout)findViewById(R.id.PackId);
		tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
		tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		try {
			// Any exception from creating the badge is swallowed so the screen still opens.
			tab.getOrCreateBadge().setNumber(10);
		} catch (Exception e) {
			
		}
		
		ListView lv = new ListView(this);
		lv.setAdapter(new SampleProductAdapter());
		
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}
	
	/**
	 * Fixed ten-row adapter with placeholder text built from the row index; for example, row 3
	 * shows Product 3, Monto $3 and Desc 3.
	 */
	class SampleProductAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 10;
		}

		@Override
		public Object getItem(int index) {
			return "position"+index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		//SOLO DE PRUEBA CAMBIAR
		public View getView(int index, View view, ViewGroup group) {
			// Text is set only when a row is newly inflated, and a passed-in view is returned
			// unchanged.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.product_list_item, group, false);
				TextView text = (TextView)view.findViewById(R.id.ciaName);
				text.setText("Product "+index);
				text = (TextView)view.findViewById(R.id.amount);
				text.setText("Monto $"+index);
				text = (TextView)view.findViewById(R.id.gralInfo);
				text.setText("Desc "+index);
			}
			return view;
		}
	}
}
