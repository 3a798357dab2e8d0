/*
 * Shows a searchable list of service products and opens the transaction screen for the one tapped.
 * The adapter rebuilds its item list from the application's product list on each filter call,
 * keeping only products with a non-zero serviceType whose name contains the query, ignoring case.
 * The search box refilters after every edit, and a row tap stores the product as the application's
 * selectedProduct before starting DoTransactActivity.
 */
package brisabex.darc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import brisabex.recargat.R;

public class SelectServiceActivity extends AppCompatActivity {

    /**
     * Shared by the adapter, which fills it lazily from the context it is given.
     */
    private LayoutInflater inflater;

    ListView listView;
    ServiceAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        adapter =  new ServiceAdapter(this);
        listView = findViewById(R.id.servicios_list_view);
        listView.setAdapter(adapter);
        adapter.filter("");

        EditText searchEditText = findViewById(R.id.inputSearch);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters from the full product list on every edit and then notifies the list,
                // since filter only rebuilds the item list.
                adapter.filter(searchEditText.getText().toString());
                adapter.notifyDataSetChanged();
            }
        });

    }

    // an adapter for the quick search
    class ServiceAdapter extends BaseAdapter {

        List<Product> items = new ArrayList<>();


        public ServiceAdapter(Context context) {

            if(inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * An empty filter matches every eligible product because contains("") is true; any
         * exception while reading products leaves the items gathered so far, possibly none.
         */
        public void filter(String filter) {
            filter = filter.toLowerCase();
            items.clear();

            try {
                List<Product> products = ATRecargaApp.getInstance().getProducts();
                    for(Product product : products) {
                        if (product.serviceType != 0 && product.name.toLowerCase().contains(filter))
                            items.add(product);
                    }

            }
            catch (Exception ex){}

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View vi=view;

            Product product = items.get(position);
            // Returns no row for a null entry.
            if(product == null)
                return null;

            if(view == null)
                vi = inflater.inflate(R.layout.select_service_row, null);

            // The tag carries the bound product so the click handler reads the current one even
            // when the row view is recycled.
            vi.setTag(product);

            TextView infoView = vi.findViewById(R.id.selservice_info);
            infoView.setText(product.info);

            TextView title = vi.findViewById(R.id.selservice_name);
            title.setText(product.name);

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = (Product)v.getTag();
                    // The selection is stored on the application object before the transaction
                    // screen starts; the operator id is passed as a string extra.
                    ATRecargaApp.getInstance().selectedProduct = product;


                    Intent intent = new Intent(v.getContext(), DoTransactActivity.class);
                    intent.putExtra("operator_id", "" + ATRecargaApp.getInstance().selectedProduct.operatorId);
                    startActivity(intent);
                }
            });

            return vi;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
