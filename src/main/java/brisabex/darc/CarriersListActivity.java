/*
 * Shows the carriers the user can top up as a list of icons with names. onCreate first scans the
 * products for any extra service. It then adds known carrier ids in a fixed order, keeping only
 * those present in the app's carrier list, and appends a null entry for services. Tapping a row
 * opens SkusListActivity with the operator id and icon, or SelectServiceActivity for the null
 * entry. When the services entry is the only row, the screen forwards straight to
 * SelectServiceActivity and closes itself.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brisabex.recargat.R;

public class CarriersListActivity extends Activity {
    Context context = null;
    ListView carrierList = null;
    /**
     * Pairs carriers and drawableIds by index, so both lists must have the same length. addCarrier
     * keeps them that way by appending to both together.
     */
    public class CarrierAdapter extends BaseAdapter {
        List<OperatorLoader> carriers;
        Context context;
        List<Integer> drawableIds;

        public CarrierAdapter(CarriersListActivity c, List<OperatorLoader> carriers, List<Integer> drawableIds) {
            this.carriers = carriers;
            context = c;
            this.drawableIds = drawableIds;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count comes from drawableIds, which matches carriers because the two lists are
            // always filled together.
            return this.drawableIds.size();
        }

        @Override
        public Object getItem(final int position) {
            return carriers.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        private LayoutInflater inflater = null;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String s;
            final OperatorLoader carrier = (OperatorLoader) this.getItem(position);
            if(carrier != null)
                s = carrier.operatorName;
            else
                s = "SERVICIOS";
            CarrierAdapter.ViewHolder vh = new CarrierAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.carrier_list_item, null);
            vh.label = convertView.findViewById(R.id.textView1);
            vh.icon = convertView.findViewById(R.id.imageView1);
            vh.label.setText(s);
            vh.icon.setImageResource(this.drawableIds.get(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null carrier leaves the id at 0, which picks the services screen below.
                    int carrierId = 0;
                    if(carrier != null)
                        carrierId = carrier.operatorId;
                    Intent i;
                    if(carrierId == 0) {
                        i = new Intent(v.getContext(), SelectServiceActivity.class);
                    } else {
                        i = new Intent(v.getContext(), SkusListActivity.class);
                        // The operator id is sent as a String and the icon as an int extra.
                        i.putExtra("operator_id", Integer.toString(carrierId));
                        i.putExtra("drawable_id", CarrierAdapter.this.drawableIds.get(position));
                    }
                    startActivity(i);
                }
            });
            return convertView;
        }

        public class ViewHolder {
            TextView label;
            ImageView icon;
        }
    }
    /**
     * With filterCarriers on, an id is skipped when it is not 1 and is at most 6, equals 30, or is
     * above 899. For example, 4 and 901 are skipped while 1 and 50 pass. An id that
     * findCarrierById does not know is never added.
     */
    private void addCarrier(int carrierId, int iconId, List<Integer> drawableIds, List<OperatorLoader> carrierLoaders) {
        ATRecargaApp app = ATRecargaApp.getInstance();
        if(app.filterCarriers) {
            if(carrierId != 1 && (carrierId <= 6 || carrierId == 30 || carrierId > 899))
                return;
        }
        OperatorLoader carrier = app.findCarrierById(carrierId);
        if(carrier != null) {
            drawableIds.add(iconId);
            carrierLoaders.add(carrier);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carriers_list);
        context = this;
        carrierList = findViewById(R.id.carrierlistView);
        final ATRecargaApp app = ATRecargaApp.getInstance();
        boolean isExtra = false;
        // isExtra becomes true when some product has a serviceType other than 0 or 1 and an
        // operatorId from 8 to 899 other than 30. For example, a product with operatorId 50 and
        // serviceType 2 qualifies. If getProducts returns null, the loop throws and isExtra stays
        // false.
        try {
            for (Product p : app.getProducts()) {
                if (p.serviceType != 0 && p.serviceType != 1) {
                    if (p.operatorId > 7 && p.operatorId < 900 && p.operatorId != 30) {
                        isExtra = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            isExtra = false;
        }

        List<Integer> drawableIds = new ArrayList<Integer>();
        List<OperatorLoader> carrierLoaders = new ArrayList<OperatorLoader>();
        addCarrier(1, R.drawable.telcel, drawableIds, carrierLoaders);
        addCarrier(2, R.drawable.movistar, drawableIds, carrierLoaders);
        // step is a bitmask: 4 if carrier 4 is known, plus 2 for carrier 5, plus 1 for carrier 6,
        // giving values 0 to 7. The switch uses it to decide which of these ids get their own row
        // and which icon each row uses.
        int step = 0;
        boolean iusa = (app.findCarrierById(4) != null);

        boolean une = (app.findCarrierById(5) != null);
        boolean nextel = (app.findCarrierById(6) != null);
        if(iusa)
            step = 4;
        else
            step = 0;
        if(une)
            step += 2;
        if(nextel)
            step += 1;
        switch (step) {
            case 7:
                addCarrier(4, R.drawable.att_iusa, drawableIds, carrierLoaders);
                addCarrier(5, R.drawable.unefon, drawableIds, carrierLoaders);
                addCarrier(6, R.drawable.nextel, drawableIds, carrierLoaders);
                break;
            // Carriers 4 and 5 are known but 6 is not, so row 4 uses an icon that also covers 6.
            case 6:
                addCarrier(4, R.drawable.att_iusa_nextel, drawableIds, carrierLoaders);
                addCarrier(5, R.drawable.unefon, drawableIds, carrierLoaders);
                break;
            case 5:
                addCarrier(4, R.drawable.att_iusa, drawableIds, carrierLoaders);
                addCarrier(6, R.drawable.nextel, drawableIds, carrierLoaders);
                break;
            // Only carrier 4 is known, so its single row uses the icon that covers all three.
            case 4:
                addCarrier(4, R.drawable.att_ius_une_nextel, drawableIds, carrierLoaders);
                break;
            // Carriers 5 and 6 are known but 4 is not, so row 6 takes the combined icon.
            case 3:
                addCarrier(5, R.drawable.unefon, drawableIds, carrierLoaders);
                addCarrier(6, R.drawable.att_iusa_nextel, drawableIds, carrierLoaders);
                break;
            case 2:
                addCarrier(5, R.drawable.att_ius_une_nextel, drawableIds, carrierLoaders);
                break;
            case 1:
                addCarrier(6, R.drawable.att_ius_une_nextel, drawableIds, carrierLoaders);
                break;
            case 0:
                break;
            // Unreachable, because step is always between 0 and 7.
            default:
                break;
        }
        // The remaining ids are added in this fixed order, and ids the app does not know are
        // skipped. The list order therefore follows this sequence.
        addCarrier(30, R.drawable.virgin_mobile, drawableIds, carrierLoaders);
        addCarrier(900, R.drawable.cierto, drawableIds, carrierLoaders);
        addCarrier(901, R.drawable.tuenti, drawableIds, carrierLoaders);
        addCarrier(902, R.drawable.maztiempo, drawableIds, carrierLoaders);
        addCarrier(903, R.drawable.alo, drawableIds, carrierLoaders);
        addCarrier(904, R.drawable.weex, drawableIds, carrierLoaders);
        addCarrier(905, R.drawable.simpati, drawableIds, carrierLoaders);
        addCarrier(906, R.drawable.buenocell, drawableIds, carrierLoaders);
        addCarrier(908, R.drawable.claro, drawableIds, carrierLoaders);
        addCarrier(909, R.drawable.tigo, drawableIds, carrierLoaders);
        addCarrier(910, R.drawable.etb, drawableIds, carrierLoaders);
        addCarrier(911, R.drawable.avantel, drawableIds, carrierLoaders);
        addCarrier(912, R.drawable.directv, drawableIds, carrierLoaders);
        addCarrier(913, R.drawable.uffmovil, drawableIds, carrierLoaders);
        addCarrier(914, R.drawable.cmasmovil, drawableIds, carrierLoaders);
        addCarrier(915, R.drawable.flash, drawableIds, carrierLoaders);
        addCarrier(917, R.drawable.emsivoz, drawableIds, carrierLoaders);
        addCarrier(918, R.drawable.masgol, drawableIds, carrierLoaders);
        addCarrier(919, R.drawable.netwey_pc, drawableIds, carrierLoaders);
        addCarrier(920, R.drawable.valor, drawableIds, carrierLoaders);
        addCarrier(921, R.drawable.wimo, drawableIds, carrierLoaders);
        addCarrier(922, R.drawable.oui, drawableIds, carrierLoaders);
        addCarrier(923, R.drawable.oxio, drawableIds, carrierLoaders);
        addCarrier(924, R.drawable.orange_my_mobile, drawableIds, carrierLoaders);
        addCarrier(925, R.drawable.bait, drawableIds, carrierLoaders);
        addCarrier(926, R.drawable.pillofon, drawableIds, carrierLoaders);
        addCarrier(927, R.drawable.mimovil, drawableIds, carrierLoaders);
        addCarrier(928, R.drawable.turbored, drawableIds, carrierLoaders);
        addCarrier(929, R.drawable.satelco, drawableIds, carrierLoaders);
        addCarrier(930, R.drawable.space, drawableIds, carrierLoaders);
        addCarrier(931, R.drawable.diri, drawableIds, carrierLoaders);
        addCarrier(933, R.drawable.diveracy, drawableIds, carrierLoaders);
        addCarrier(934, R.drawable.telmovil, drawableIds, carrierLoaders);
        addCarrier(935, R.drawable.freedompop, drawableIds, carrierLoaders);
        addCarrier(936, R.drawable.gugacom, drawableIds, carrierLoaders);
        addCarrier(937, R.drawable.compart_fon, drawableIds, carrierLoaders);
        addCarrier(938, R.drawable.sorianamovil, drawableIds, carrierLoaders);
        // The null entry with its own icon marks the services row, and it is always last.
        if (isExtra) {
            drawableIds.add(R.drawable.emerald);
            carrierLoaders.add(null);
        }
        CarrierAdapter adapter = new CarrierAdapter(this, carrierLoaders, drawableIds);
        this.carrierList.setAdapter(adapter);

        // The services row is the only entry here, so the list is skipped. finish removes this
        // screen from the back stack.
        if (carrierLoaders.size() == 1 && isExtra) {
            Intent i = new Intent(context, SelectServiceActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.carriers_list, menu);
        return true;
    }
}
