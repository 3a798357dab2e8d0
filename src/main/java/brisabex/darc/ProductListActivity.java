/*
 * Shows a list of product names filtered by operator and by three checkboxes, and opens the
 * transaction screen for the tapped product. onCreate builds the static package table once and
 * reads operator_id from the intent, using 0 when it is absent or unparsable. It then relabels the
 * checkboxes with updateCheckboxes and fills ProductAdapter from getSelectedProducts, and
 * onCheckboxClicked repeats that last step. Operators that have a PackageGroup in operatorPackages
 * are filtered by SKU prefix for each checkbox, and all others by the product's serviceType. The
 * adapter looks each name up again in the app's product list to show amount and info and to set
 * app.selectedProduct on click.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lib.util.collection.PackageGroupList;
import brisabex.recargat.R;

public class ProductListActivity extends Activity {
	/**
	 * One checkbox's entry for an operator: the label shown on the checkbox whose view id is
	 * checkboxId, and the SKU prefixes that checkbox covers.
	 */
	public static class PackageOption {
		public String label;
		public List<String> prefixes;
		public int checkboxId;
		/**
		 * True when sku starts with any of the prefixes; an empty prefixes list gives false.
		 */
		public Boolean matchesPrefix(String sku) {
			for (String prefix : prefixes)
				if (sku.startsWith(prefix))
					return true;
			return false;
		}
	}
	
	public static class PackageGroup extends ArrayList<PackageOption> {
		/**
		 * Only the first option whose checkboxId equals forCheckbox is tested, and its prefix
		 * match is the answer, so later options with the same id are never reached. The result is
		 * false when no option has that id.
		 */
		public Boolean isAvailableFor(String sku, int forCheckbox) {
			for (PackageOption opt : this) {
				if (opt.checkboxId == forCheckbox)
					if (opt.matchesPrefix(sku))
						return true;
					else
						return false;
			}
			return false;
		}
		
		public PackageOption findByCheckboxId(int checkboxId){
			for(PackageOption product : this){
				if(product.checkboxId == checkboxId)
					return product;
			}
			
			return null;
		}
	}
	
	ATRecargaApp app;
	ListView productsList;
	ProductAdapter adapter;
	/**
	 * Static, so every instance shares the table and initOperatorPackages builds it once per
	 * process.
	 */
	static PackageGroupList<Integer, PackageGroup> operatorPackages;
	/**
	 * 0 means no operator filter, and getSelectedProducts then keeps products of every operator.
	 */
	int operatorId;
	
	static void initOperatorPackages() {
		// The null check makes later onCreate calls reuse the table that already exists.
		if (operatorPackages == null) {
			
			operatorPackages = new PackageGroupList<Integer, PackageGroup>();
			//hardcoded
			PackageGroup currOperator = new PackageGroup();
			PackageOption po = new PackageOption();
			po.label = "Movilidad";
			po.checkboxId = R.id.checkbox_paquete;
			po.prefixes = new ArrayList<String>();
			po.prefixes.add("VACEL");
			po.prefixes.add("VCEL");
			currOperator.add(po);
			
			po = new PackageOption();
			po.label = "Internet de casa";
			po.checkboxId = R.id.checkbox_ta;
			po.prefixes = new ArrayList<String>();
			po.prefixes.add("VAINT");
			po.prefixes.add("VINT");
			currOperator.add(po);
			
			po = new PackageOption();
			po.label = "Internet movil";
			po.checkboxId = R.id.checkbox_paquete2;
			po.prefixes = new ArrayList<String>();
			po.prefixes.add("VIM");
			currOperator.add(po);
			
			// Only key 920 gets prefix-based filtering; any other operator id falls back to
			// serviceType in getSelectedProducts.
			operatorPackages.put(920, currOperator);
		}
	}
	
	private String[] getSelectedProducts(){
		String[] result;
		
		// Without a product list the result is a single message string, which the adapter shows as
		// one row with empty amount and info because findProduct finds no match for it.
		if(app != null && app.getProducts()!=null) {
			final boolean chkInetMovil = ((CheckBox)findViewById(R.id.checkbox_paquete)).isChecked();
			final boolean chkInetMovil2 = ((CheckBox)findViewById(R.id.checkbox_paquete2)).isChecked();
			// Either of the two package checkboxes enables serviceType 1 products in the branch
			// without a PackageGroup.
			final Boolean chkMovilidad = chkInetMovil || chkInetMovil2;
			final Boolean chkInetCasa = ((CheckBox)findViewById(R.id.checkbox_ta)).isChecked();
			PackageGroup op = null;
			if (operatorPackages.containsKey(operatorId))
				op = operatorPackages.get(operatorId);
			
			List<Product> products = app.getProducts();
			List<String> productNamesList = new ArrayList<String>();
			for (int i=0; i<products.size(); i++) {
				Product p = products.get(i);
				if (p.operatorId == operatorId || operatorId == 0) {
					if (op == null) {
						//we've not hardcoded this operator, read directly from data
						if (p.serviceType == 0 && chkInetCasa ||
							p.serviceType == 1 && chkMovilidad)
							productNamesList.add(p.name);
					} else {
						// Each checked option is tested separately, so a product whose SKU matches
						// two checked options is added twice. For example, a SKU starting with VIM
						// is added only while checkbox_paquete2 is checked.
						if (chkInetMovil && op.isAvailableFor(p.sku, R.id.checkbox_paquete))
							productNamesList.add(p.name);
						if (chkInetCasa && op.isAvailableFor(p.sku, R.id.checkbox_ta))
							productNamesList.add(p.name);
						if (chkInetMovil2 && op.isAvailableFor(p.sku, R.id.checkbox_paquete2))
							productNamesList.add(p.name);
					}
				}
			}
			result = new String[productNamesList.size()];
			productNamesList.toArray(result);
		} else {
			result = new String[] {"No se pudo recuperar la lista de productos. La plataforma soporta transact?"};
		}
		
		return result;
	}
	
	void updateCheckboxes(Integer operatorId) {
		// With a group, each checkbox takes the label of its option, and checkbox_paquete2 is
		// shown only if the group has an option for it. Without a group, default string labels are
		// used and checkbox_paquete2 is hidden and unchecked, so its state cannot add serviceType
		// 1 products through chkMovilidad.
		if (operatorPackages.containsKey(operatorId)) {
			PackageGroup op = operatorPackages.get(operatorId);
			
			PackageOption productsMovilidad = op.findByCheckboxId(R.id.checkbox_paquete);
			if(productsMovilidad != null){
				((CheckBox)findViewById(R.id.checkbox_paquete)).setText(productsMovilidad.label);
			}
			
			PackageOption productsTA = op.findByCheckboxId(R.id.checkbox_ta);
			if(productsTA != null){
				((CheckBox)findViewById(R.id.checkbox_ta)).setText(productsTA.label);
			}
			
			PackageOption productsMovilidad2 = op.findByCheckboxId(R.id.checkbox_paquete2);
			if(productsMovilidad2 != null){
				((CheckBox)findViewById(R.id.checkbox_paquete2)).setVisibility(View.VISIBLE);
				((CheckBox)findViewById(R.id.checkbox_paquete2)).setText(productsMovilidad2.label);
			}
			
		}
		else {
			
			((CheckBox)findViewById(R.id.checkbox_paquete)).setText(R.string.ver_paquetes);
			((CheckBox)findViewById(R.id.checkbox_ta)).setText(R.string.ver_tiempo_aire);
			((CheckBox)findViewById(R.id.checkbox_paquete2)).setVisibility(View.GONE);
			((CheckBox)findViewById(R.id.checkbox_paquete2)).setChecked(false);
		}
	}
	
	/**
	 * Rebuilds the filtered names from the current checkbox states and redraws the list; it relies
	 * on the adapter created in onCreate.
	 */
	public void onCheckboxClicked(View v){
		final String[] productNames = getSelectedProducts();				
		adapter.setProducts(productNames);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		
		setTitle("Seleccione producto");
		androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
		
		initOperatorPackages();
		
		app = ATRecargaApp.getInstance();
		
		operatorId = 0;
		// getStringExtra returns null when the extra is missing, and parseInt then throws; the
		// empty catch leaves operatorId at 0, which means all operators.
		try {
			String operatorIdStr = getIntent().getStringExtra("operator_id");
			operatorId = Integer.parseInt(operatorIdStr);
		} catch (Exception e){
			
		}
		// Labels and visibility are set before the first getSelectedProducts call, which reads
		// these checkboxes.
		updateCheckboxes(operatorId);
		
		// The header image comes from the caller and defaults to R.drawable.emerald.
		int drawableId = getIntent().getIntExtra("drawable_id", R.drawable.emerald);
		ImageView imgv = (ImageView)findViewById(R.id.imageView1);
		imgv.setImageResource(drawableId);
		
		try {
			productsList = (ListView)findViewById(R.id.productsListView);
			String[] productNames = getSelectedProducts();
			// prodimages is passed as null, and the adapter does not read it.
			adapter = new ProductAdapter(this, productNames, null);				
			productsList.setAdapter(adapter);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recarga, menu);
		return true;
	}
	
	/**
	 * Shows one row per name in products and matches each row back to a Product by its name.
	 */
	public class ProductAdapter extends BaseAdapter {
	    public String[]  products;
	    ProductListActivity activity;
	    private LayoutInflater inflater=null;
	    public ProductAdapter(ProductListActivity activity, String[] products, int[] prodimages) {
	        this.activity = activity;
	        this.products = products;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public void setProducts(String[] allProducts){
	    	products = allProducts;
	    }
	    
	    public int getCount() {
	        return products.length;
	    }

	    public Object getItem(int position) {
	        // Returns the position itself, not the name.
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Scans from the end, so when several products share a name the last one in the list wins;
	     * it returns null when there is no list or no match.
	     */
	    private Product findProduct(String name){
	    	if(ProductListActivity.this.app.getProducts() == null)
	    		return null;
	    	for(int i=ProductListActivity.this.app.getProducts().size()-1; i>=0; i--){
	    		Product product = ProductListActivity.this.app.getProducts().get(i);
	    		if(product.name.equals(name))
	    			return product;
	    	}	    	
	    	return null;
	    }
	    
	    /**
	     * Drops each space-separated token that is a $ followed by a number, and strips the
	     * leading $ from every other $ token. Each kept token gets a trailing space, so "Plan $50
	     * $x" gives "Plan x ".
	     */
	    public String formatName(int position){
	    	String[] tokens = products[position].split(" ");
	    	String name = "";
	    	for(int i=0; i<tokens.length; i++){
	    		String token = tokens[i];
	    		if(tokens[i].startsWith("$")){
	    			token = token.substring(1);
	    			try{
	    				Double.parseDouble(token);
	    				continue;
	    			}catch(Exception e){
	    				
	    			}
	    		}
	    		name = name + token + " ";
	    	}
	    	
	    	return name;
	    }

	    public View getView(final int position, View convertView, ViewGroup viewGroup) {
	        // Inflates a new row on every call; convertView is not reused.
	        View vi = inflater.inflate(R.layout.product_list_item, null);
	        
	        Product product = this.findProduct(this.products[position]);
	        
	        TextView text = (TextView) vi.findViewById(R.id.ciaName);
	        text.setText(this.formatName(position));
	        text =  (TextView)vi.findViewById(R.id.amount);
	        // The amount is cast to int, which drops any fraction, so 12.9 shows as 12.
	        text.setText(product == null ? "" : ""+(int)product.amount);
	        
	        text =  (TextView)vi.findViewById(R.id.gralInfo);	        
	        text.setText(product == null ? "" : product.info);
	        
	        vi.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	               
	            	// The product is looked up by name again at click time and stored on the app
	            	// before DoTransactActivity starts; it is null for a name with no match.
	            	app.selectedProduct =  findProduct(products[position]);
	            	Intent it = new Intent(activity, DoTransactActivity.class);
	            	startActivity(it);
	            }
	        });
	        return vi;
	    }
	}
}
