/*
 * Shows one operator's products as a clickable list and opens the transaction screen for the
 * chosen one. onCreateView reads operatorId, drawableId and position from the fragment arguments,
 * so a Bundle must be set (newInstance sets none). filterProducts picks the products for that
 * position, and a SimpleAdapter binds each product's name, info, SKU and the operator's drawable
 * into a row. A click finds the row's SKU in the app's product list, stores the match as the
 * selected product and starts DoTransactActivity.
 */
package brisabex.darc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brisabex.darc.soap.PacksService;

public class SkuListFragment extends Fragment {
    /**
     * Both values are copied from the arguments on each onCreateView. drawableId is shown as the
     * flag image in every row.
     */
    int operatorId;
    int drawableId;

    public SkuListFragment() {
        // Required empty public constructor
    }

    public static SkuListFragment newInstance() {
        SkuListFragment fragment = new SkuListFragment();
        return fragment;
    }

    /**
     * Position 0 keeps products whose serviceType is 0. Any other position n uses the operator's
     * carrierPacks entry and pack group n-1, keeping a product when its SKU starts with any prefix
     * in that group; a product is added once even if several prefixes match. For example, at
     * position 2 with group 1 prefixes X1 and X2, SKUs X1A and X2B are kept and Y3 is not. If the
     * operator has no entry, every position above 0 returns the products with serviceType 1.
     */
    List<Product> filterProducts(final int opid, int position) {
        List<Product> result = new ArrayList<Product>();
        ATRecargaApp app = ATRecargaApp.getInstance();
        List<Product> list = app.getProductsByOperator(opid);
        if (position == 0) {
            for (Product p : list) {
                if (p.serviceType == position) {
                    result.add(p);
                }
            }
            return result;
        }

        // other positions: keep products whose SKU starts with one of the operator's prefixes
        PacksService.CarrierEntry entry = null;
        for (int ii = 0; ii < app.carrierPacks.carriers.size(); ++ii) {
            if (app.carrierPacks.carriers.get(ii).cid == opid) {
                entry = app.carrierPacks.carriers.get(ii);
                break;
            }
        }
        if (entry == null) {
            for (Product p : list) {
                if (p.serviceType == 1) {
                    result.add(p);
                }
            }
            return result;
        }
        // Position 1 maps to pack group 0, because position 0 is taken by the serviceType filter
        // above.
        position--;
        for (Product p : list) {
            for (String pack : entry.packs.get(position).packs) {
                if (p.sku.startsWith(pack)) {
                    result.add(p);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefaultNightMode applies to the whole app, so once this fragment is created every
        // activity is kept in the light theme.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(brisabex.recargat.R.layout.fragment_skuslist, container, false);

        // getArguments() must be non-null here, or this throws NullPointerException.
        operatorId = this.getArguments().getInt("operatorId");
        drawableId = getArguments().getInt("drawableId");
        final int position = getArguments().getInt("position");

        List<Product> list = filterProducts(operatorId, position);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Product p : list) {
            Map<String, String> datum = new HashMap<String, String>();
            datum.put("txt", p.name);
            datum.put("cur", p.info);
            // Stored as text because the row maps hold strings. For an ImageView, SimpleAdapter
            // treats a numeric string as a resource id.
            datum.put("flag", Integer.toString(drawableId));
            // The row keeps the SKU in a view so the click handler can read it back and find the
            // product.
            datum.put("sku", p.sku);
            data.add(datum);
        }

        // The keys bind by index to the view ids below: flag, txt, cur and sku each go to the view
        // with the same name.
        String stTags[] = new String[]{"flag", "txt", "cur", "sku"};
        int items[] = new int[]{brisabex.recargat.R.id.flag, brisabex.recargat.R.id.txt, brisabex.recargat.R.id.cur,
                brisabex.recargat.R.id.sku, brisabex.recargat.R.id.textView2};

        ListView listView = (ListView) v.findViewById(brisabex.recargat.R.id.commonListView);
        SimpleAdapter adapter = new SimpleAdapter(this.getActivity().getBaseContext(), data, brisabex.recargat.R.layout.skuview_layout, stTags, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ATRecargaApp app = ATRecargaApp.getInstance();
                List<Product> list = app.getProducts();
                TextView sku = (TextView) view.findViewById(brisabex.recargat.R.id.sku);
                String itemValue = sku.getText().toString();
                for (Product p : list) {
                    if (p.sku.equals(itemValue)) {
                        app.selectedProduct = p;
                        Intent intent = new Intent(SkuListFragment.this.getActivity(), DoTransactActivity.class);
                        SkuListFragment.this.startActivity(intent);
                        break;
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
