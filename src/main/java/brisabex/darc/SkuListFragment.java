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

import brisabex.darc.soap.WsUrls;

public class SkuListFragment extends Fragment {
    int operatorId;
    int drawableId;

    public SkuListFragment() {
        // Required empty public constructor
    }

    public static SkuListFragment newInstance() {
        SkuListFragment fragment = new SkuListFragment();
        return fragment;
    }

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
        WsUrls.CarrierEntry entry = null;
        for (int ii = 0; ii < app.wsClient.baseUrls.size(); ++ii) {
            if (app.wsClient.baseUrls.get(ii).cid == opid) {
                entry = app.wsClient.baseUrls.get(ii);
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
    public void m0(Bundle b) {
        super.m0(b);
        androidx.appcompat.app.e_2.F(1);
    }

    @Override
    public View q0(LayoutInflater i, ViewGroup vg, Bundle b) {

        View v = i.inflate(brisabex.recargat.R.layout.fragment_skuslist, vg, false);

        operatorId = this.o().getInt("operatorId");
        drawableId = o().getInt("drawableId");
        final int position = o().getInt("position");

        List<Product> list = filterProducts(operatorId, position);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Product p : list) {
            Map<String, String> datum = new HashMap<String, String>();
            datum.put("txt", p.name);
            datum.put("cur", p.info);
            datum.put("flag", Integer.toString(drawableId));
            datum.put("sku", p.sku);
            data.add(datum);
        }

        String stTags[] = new String[]{"flag", "txt", "cur", "sku"};
        int items[] = new int[]{brisabex.recargat.R.id.flag, brisabex.recargat.R.id.txt, brisabex.recargat.R.id.cur,
                brisabex.recargat.R.id.sku, brisabex.recargat.R.id.textView2};

        ListView listView = (ListView) v.findViewById(brisabex.recargat.R.id.commonListView);
        SimpleAdapter adapter = new SimpleAdapter(this.j().getBaseContext(), data, brisabex.recargat.R.layout.skuview_layout, stTags, items);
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
                        Intent intent = new Intent(SkuListFragment.this.j(), DoTransactActivity.class);
                        SkuListFragment.this.F1(intent);
                        break;
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void C0() {
        super.C0();
    }

    @Override
    public void K0() {
        super.K0();
    }

    @Override
    public void j0(Context context) {
        super.j0(context);
    }

    @Override
    public void r0() {
        super.r0();
    }

    @Override
    public void t0() {
        super.t0();
    }

    @Override
    public void H0() {
        super.H0();
    }

    @Override
    public void g0(Bundle outState) {
        super.g0(outState);
    }
}
