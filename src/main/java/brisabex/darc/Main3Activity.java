/*
 * Main menu screen: it builds a grid of icon tiles from a resource array of drawables, and a tap
 * on a tile starts another activity chosen by the tile's action string. The action is taken from
 * the drawable's resource name, so renaming a drawable changes which branch of the click switch it
 * reaches. The balance tile instead runs BalanceTask, which calls a SOAP GetBalance operation once
 * per platform, collects CarrierBalance entries and shows them in a dialog. A progress indicator
 * is shown while that task runs, and a Handler keyed by MessageType ordinals hides it again when
 * its messages arrive.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import common.util.AsyncTaskBase;
import common.util.HttpClientFactory;
import common.util.XmlHelper;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brisabex.recargat.R;

public class Main3Activity extends Activity {

    private GridView gridView;
    private MenuItemAdapter menuAdapter;
    /**
     * Reads R.array.image_ids in order and turns each entry into a MenuItem2 whose action is the
     * resource entry name minus its first three characters, e.g. a drawable named mm_ventas gives
     * the action "ventas". Each bitmap is decoded down-sampled to about 300x300. An entry that
     * throws is skipped, and a failure around the array returns whatever was collected so far,
     * possibly an empty list, so the grid can show fewer tiles.
     */
    private ArrayList<MenuItem2> loadMenuItems(){
        ArrayList<MenuItem2> imageItems = new ArrayList<MenuItem2>();
        try {
            TypedArray imgs = getResources().obtainTypedArray(R.array.image_ids);
            for (int i = 0; i < imgs.length(); i++) {
                try {
                    int id = imgs.getResourceId(i, -1);
                    String imgKey= getResources().getResourceName(id);
                    // getResourceName returns package:type/entry, so the part after the slash is
                    // the bare entry name.
                    imgKey=imgKey.split("/")[1];
                    Bitmap image = XmlHelper.decodeSampledBitmap(getResources(), id, 300, 300);
                    // When pageSize is 1 the purchase-status tile is left out, so the
                    // "status_compra" case in the click switch is not reached then.
                    if (ATRecargaApp.getInstance().pageSize == 1 && imgKey.equals("mm_status_compra"))  continue ;
                    MenuItem2 mitem= new MenuItem2(image, imgKey.substring(3));
                    imageItems.add(mitem);
                }
                catch (Exception e)
                {

                }
            }
            // Recycling hands the TypedArray back to the resource system, so it must come after
            // the loop that still reads ids from it.
            imgs.recycle();
        }
        catch (Exception dd)
        {

        }

        return(imageItems);
    }

    public Handler handler;

    /**
     * msg.what must be a MessageType ordinal, so senders and this switch both depend on the enum's
     * declaration order.
     */
    public void createHandler() {
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // A what value outside the enum's range throws ArrayIndexOutOfBoundsException
                // here.
                MessageType t = MessageType.values()[msg.what];
                switch (t) {
                    case PROCESAR_TerminarActualizar:
                        showProgress(false);
                        // For this message type msg.obj must be a String, or the cast fails.
                        Toast.makeText(Main3Activity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case PROCESAR_GetSaldo:

                        showProgress(false);
                        break;
                }
                // Returning false means the Handler's own handleMessage also runs after this
                // callback, per the Handler.Callback contract.
                return false;
            }
        });
    }

    /**
     * Takes a boxed Boolean, so a null argument fails on unboxing; GONE rather than INVISIBLE
     * frees the indicator's layout space.
     */
    public void showProgress(Boolean show) {
        if (show)
            findViewById(R.id.ctrlActivityIndicator).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ctrlActivityIndicator).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        // A pending forced password change opens ChangePassword and returns before the grid, click
        // listener and handler are set up.
        if (ATRecargaApp.getInstance().mustChangePassword)
        {
            Intent intent = new Intent(this, ChangePassword.class);
            startActivity(intent);
            return ;
        }
        // An incoming EXIT extra closes the shared printer and finishes this activity.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            ATRecargaApp.getInstance().printer.close();
            finish();
        }
        gridView = (GridView) findViewById(R.id.gridView);
        menuAdapter= new MenuItemAdapter(this, R.layout.mainmenu_item_layout, loadMenuItems());
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every grid item is a MenuItem2, so the cast holds; an action matched by no case
                // leaves intent null and the tap does nothing.
                MenuItem2 mtag = (MenuItem2) parent.getItemAtPosition(position);
                Intent intent = null;
                switch (mtag.getAction()) {
                    case "chgpass":
                        intent = new Intent(Main3Activity.this, ChangePassword.class);
                        break;
                    case "ventas":
                        intent = new Intent(getApplicationContext(), CarriersListActivity.class);
                        break;
                    case "notifica_compra":
                        intent = new Intent(Main3Activity.this, NotificacionPagoActivity.class);
                        // CLEAR_TOP reuses an existing instance of the target in the task by
                        // clearing the activities above it, instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case "status_compra":
                        intent = new Intent(Main3Activity.this, QryNotificacionesPagoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case "transacciones":
                        intent = new Intent(getApplicationContext(), TransactionsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        break;
                    case "saldo":
                        // The balance query shows its own dialog when done, so no activity is
                        // started for this tile.
                        new BalanceTask().execute();
                        return;
                    case "salir":
                        intent = new Intent(Main3Activity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        break;
                    case "traspaso":
                        // With several platforms the user picks one first; the choice is stored on
                        // the app instance before SelectClientActivity is started. With a single
                        // platform the screen opens directly.
                        if (ATRecargaApp.Platform.values().length>1) {
                            CharSequence[] options = new CharSequence[ATRecargaApp.Platform.values().length];
                            int cont = 0;
                            // Labels follow values() order, so the index the dialog reports maps
                            // straight back to values()[which].
                            for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
                                options[cont++] = " " + platform.toString();
                            AlertDialog.Builder builder = new AlertDialog.Builder(Main3Activity.this);
                            builder.setTitle("Seleccione plataforma");
                            builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ATRecargaApp.getInstance().platform = ATRecargaApp.Platform.values()[which];
                                    Intent intent = new Intent(getApplicationContext(), SelectClientActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            return;
                        } else {
                            intent = new Intent(getApplicationContext(), SelectClientActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        break;
                }
                if (intent == null) return;
                startActivity(intent);

            }
        });
        // The handler is created last and the indicator starts hidden.
        createHandler();
        showProgress(false);
    }
    /**
     * Ordinals serve as Message.what, so adding or reordering constants changes which case a
     * message reaches.
     */
    public enum MessageType {
        PROCESAR_GetSaldo,
        PROCESAR_TerminarActualizar,
    }
    /**
     * Pairs a tile's decoded icon with its action string, which is also the text shown under the
     * icon.
     */
    class MenuItem2 {
        private Bitmap icon;
        private String action;
        public MenuItem2(Bitmap icon, String action) {
            this.icon = icon;
            this.action = action;
        }
        public Bitmap getIcon() {
            return icon;
        }
        public String getAction() {
            return action;
        }
    }
    /**
     * View-holder adapter: a row inflated once keeps its TextView and ImageView in its tag, so
     * recycled rows skip findViewById. The context must be an Activity, since getView casts it to
     * reach the layout inflater.
     */
    static class MenuItemAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResId;
        private ArrayList items = new ArrayList();

        public MenuItemAdapter(Context context, int layoutResId, ArrayList items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            MenuItemHolder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new MenuItemHolder();
                holder.label = (TextView) row.findViewById(R.id.text);
                holder.icon = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            } else {
                holder = (MenuItemHolder) row.getTag();
            }

            // position is the same index the grid passes to getItemAtPosition in the click
            // listener.
            MenuItem2 menuItem = (MenuItem2) items.get(position);
            holder.label.setText(menuItem.getAction());
            holder.icon.setImageBitmap(menuItem.getIcon());
            return row;
        }
        static class MenuItemHolder {
            TextView label;
            ImageView icon;
        } }
    /**
     * Calls GetBalance for each platform in turn, filling balances and message; onPostExecute
     * shows the list only on a true result.
     */
    class BalanceTask extends AsyncTaskBase {
        private double lastBalance = -1;
        @Override
        protected Object doInBackground(Object[] obj) {
            // cont is the platform count; with one platform a global balance is labelled just
            // "Balance", otherwise by the platform's name.
            int cont=ATRecargaApp.Platform.values().length;
            for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values() )
            {
                try {
                    String url = ATRecargaApp.getInstance().getMachineUrl(platform);
                    // Each request carries the stored user name and password and uses a SOAP 1.2,
                    // .NET-style envelope; HttpClientFactory.configure() runs before every call.
                    SoapObject request = new SoapObject("http://soapservice.example/", "GetBalance");
                    String userName = ATRecargaApp.getInstance().userName;
                    String password = ATRecargaApp.getInstance().password;
                    request.addProperty("user", userName);
                    request.addProperty("password", password);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    String soapActionName = "http://soapservice.example/GetBalance";
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    HttpClientFactory.configure();
                    new HttpTransportSE(url).call(soapActionName, envelope);
                    // The reply is a primitive whose text holds XML-like markup, scanned below
                    // with indexOf and substring.
                    SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                    String sStatus = "";
                    String resp = response.toString();
                    // Two reply shapes are accepted: a single global value, or a root holding
                    // carrier entries. Anything else ends the task with the reply text as message
                    // and a false result, so later platforms are not queried.
                    int pos=resp.indexOf("<global>");
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                    if (pos>=0)
                    {
                        resp=resp.substring(pos+"<global>".length());
                        sStatus=resp.substring(0, resp.indexOf("</global>"));
                        // Example: a reply containing <global>1234.5</global> gives b = 1234.5 and
                        // the message "Balance $1,234.50" in US currency format.
                        double b=Double.parseDouble(sStatus);
                        message="Balance "+formatter.format(b);
                        if (cont==1)
                            balances.add(new CarrierBalance("Balance", b));
                        else
                            balances.add(new CarrierBalance(platform.toString(), b));
                    }
                    else
                    {
                        pos=resp.indexOf("<root>");
                        if (pos>=0)
                        {
                            message="";
                            resp=resp.substring(pos+"<root>".length());
                            try {
                                // Each pass consumes one carrier block from resp, and the loop
                                // stops when no further carrier tag remains. A carrier without a
                                // name or balance gets "" or 0.
                                while (true) {
                                    pos =   resp.indexOf("<carrier>");
                                    if (pos<0) break;
                                    resp=   resp.substring(pos+"<carrier>".length());
                                    String carrierName="";
                                    double balance = 0;
                                    pos =   resp.indexOf("<name>");
                                    if (pos>=0) {
                                        resp = resp.substring(pos + "<name>".length());
                                        pos = resp.indexOf("</name>");
                                        carrierName += resp.substring(0, pos);
                                        resp = resp.substring(pos + "</name>".length());
                                    }
                                    pos =   resp.indexOf("<balance>");
                                    if (pos>=0) {
                                        resp = resp.substring(pos+ "<balance>".length());
                                        pos = resp.indexOf("</balance>");
                                        String s = resp.substring(0, pos);
                                        balance += Double.parseDouble(s);
                                        resp = resp.substring(pos + "</balance>".length());
                                    }
                                    pos =   resp.indexOf("</carrier>");
                                    resp=   resp.substring(pos + "</carrier>".length());
                                    balances.add(new CarrierBalance(carrierName, balance));
                                    // pad short names with tabs so the amounts line up
                                    if (carrierName.length()<16) {
                                        // Example: a 5-character name gets (16-5)/2+1 = 6 tabs;
                                        // names of 16 characters or more get none.
                                        int tabs=(16-carrierName.length()) /2 +1;
                                        while (tabs-->0)
                                            carrierName+="\t";
                                    }
                                    // message gathers one line per carrier, while balances feeds
                                    // the dialog list.
                                    message+=carrierName
                                            +formatter.format(balance)+"\n";
                                }
                            } catch (Exception e) {
                                // a malformed carrier entry ends this platform's list; go on with the next platform
                            }


                        }
                        else {
                            message = resp;
                            return false;
                        }

                    }
                }  catch (Exception e) {
                    // A network, cast or parse failure on any platform stops the whole loop with
                    // the exception's message and a false result.
                    message=e.getMessage();
                    return false;
                }
            }
            // Reached only after every platform answered in an accepted shape; message then holds
            // the text from the last platform.
            return true;
        }
        /**
         * One dialog row: a carrier name, platform name or "Balance" with its amount.
         */
        class CarrierBalance
        {
            public String carrierName;
            public Double balance;
            public CarrierBalance(String name, Double balance) {
                carrierName=name;
                this.balance=balance;
            }
        }
        public String message = "";
        public List<CarrierBalance> balances=new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the indicator before the requests start; onPostExecute hides it again whatever
            // the result.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            showProgress(false);
            // resultObj is the Boolean from doInBackground; on false no dialog is built here and
            // message holds the failure text.
            if (((Boolean) resultObj)) {
                final Dialog dialog = new Dialog(Main3Activity.this);
                View view = getLayoutInflater().inflate(R.layout.balance_dialog, null);
                ListView lv=(ListView)view.findViewById(R.id.BalancesListView);
                Button applyButton = (Button)view.findViewById(R.id.applyButton);
                applyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The adapter shares this task's balances list, so it lists every entry from all
                // platforms in the order added.
                BalanceAdapter adapter = new BalanceAdapter(this.balances);
                lv.setAdapter(adapter);
                dialog.setTitle("SALDO");

                dialog.setContentView(view);
                dialog.show();
            }
            super.onPostExecute(resultObj);
        }
        /**
         * Plain list adapter over the collected balances; row ids are simply positions.
         */
        class BalanceAdapter extends BaseAdapter{
            List<CarrierBalance> balances;
            public BalanceAdapter(List<CarrierBalance> balances) {
                this.balances=balances;
            }

            @Override
            public int getCount() {
                return balances.size();
            }

            @Override
            public Object getItem(int i) {
                return (balances.get(i));
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View v = view;
                if (v == null) {
                    // Rows are inflated without a parent and reused when the ListView passes one
                    // back; amounts use US currency, e.g. 50.0 shows as $50.00.
                    LayoutInflater vi = LayoutInflater.from(Main3Activity.this);
                    v = vi.inflate(R.layout.carrier_balance_row, null);
                }
                if (v == null)
                {
                    return null;
                }
                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                CarrierBalance entry = (CarrierBalance)getItem(i);
                final TextView carrierNameTextView = (TextView) v.findViewById(R.id.carrierNameTextView);
                carrierNameTextView.setText(entry.carrierName);
                final TextView balanceTextView = (TextView) v.findViewById(R.id.BalanceTextView);
                balanceTextView.setText(formatter.format(entry.balance));
                return v;
            }
        }
    }

}
