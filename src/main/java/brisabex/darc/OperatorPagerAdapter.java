/*
 * Supplies a fixed number of pages, each a new SkuListFragment. Each fragment receives its page
 * position, plus the operator and drawable ids given at construction, through its argument bundle.
 * The state-saving adapter base class may destroy and recreate these fragments as the user pages.
 */
package brisabex.darc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class OperatorPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;
    private int operatorId;
    private int drawableId;
    OperatorPagerAdapter (FragmentManager fm, int paginationCount, int id, int aDrawableId) {
        super(fm);
        this.pageCount = paginationCount;
        this.operatorId = id;
        this.drawableId = aDrawableId;
     }
    @Override
    public int getCount() {
        return pageCount;
    }
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("operatorId", operatorId);
        args.putInt("drawableId", drawableId);
        Fragment fragment = SkuListFragment.newInstance();
        fragment.setArguments(args);
        return fragment;
     }
}
