/*
 * Shows an operator's products in tabs: a first airtime tab plus one tab per carrier pack, paged
 * by a ViewPager. onCreate reads the operator and drawable ids from the intent, then setupTabs
 * wires the tabs and pager together and calls loadTabs. When the application has no carrier pack
 * data, it forwards to the plain product list and finishes instead.
 */
package brisabex.darc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import brisabex.darc.soap.PacksService;
import brisabex.recargat.R;

public class SkusListActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int operatorId;
    private int drawableId;

    private void setupTabs() {
        // initialize tab layout
        tabLayout = findViewById(R.id.tabs);

        // initialize view pager
        viewPager = findViewById(R.id.viewpager);
        // Keeps up to three pages on each side of the current one alive, so switching among a few
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);

        // Set TabSelectedListener
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        loadTabs();
    }

    private void loadTabs() {
         ATRecargaApp app = ATRecargaApp.getInstance();
        // Sin paquetes de los operadores no hay tabs, mostramos la lista de recargas normal
        if (app.carrierPacks == null) {
            // Both ids are forwarded as string extras to ProductListActivity, and this activity
            // finishes so back navigation skips it.
            Intent intent = new Intent(this, ProductListActivity.class);
            intent.putExtra("operator_id", "" + operatorId);
            intent.putExtra("drawable_id", "" + drawableId);
            startActivity(intent);
            finish();
            return;
        }

        // if not, we may create a list of tabs
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tiempo_aire));
        // Only the first carrier whose cid equals operatorId contributes its packs; e.g. a carrier
        // with 3 packs gives 4 tabs in all.
        for (PacksService.CarrierEntry carrier : app.carrierPacks.carriers) {
            if(carrier.cid != operatorId) continue;
            for (PacksService.PackInfo packInfo : carrier.packs) {
                tabLayout.addTab(tabLayout.newTab().setText(packInfo.pack));
            }
            break;
        }

        // With no matching carrier, or one without packs, a data tab is added so there are always
        // at least two tabs.
        if(tabLayout.getTabCount() == 1) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.datos));
        }

        // The pager adapter is sized from the final tab count, so tabs and pages stay in step.
        OperatorPagerAdapter skusPagerAdapter = new OperatorPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), operatorId, drawableId);
        viewPager.setAdapter(skusPagerAdapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skuslist);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // A missing or non-numeric operator_id extra leaves the id at 0, since parseInt throws and
        // the exception is ignored.
        operatorId = 0;
        try {
            operatorId = Integer.parseInt(getIntent().getStringExtra("operator_id"));
        } catch (Exception e) {}

        try {
            // Read as an int extra with the emerald drawable as the default when absent.
            drawableId = getIntent().getIntExtra("drawable_id", R.drawable.emerald);
        }
        catch (Exception ex){}

        setupTabs();
    }
}
