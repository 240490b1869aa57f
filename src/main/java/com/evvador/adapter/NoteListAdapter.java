/*
 * Builds the pager's pages: a home page first, then one NoteListFragment for each pending sale
 * method. The sale methods are loaded once, in the constructor, and only when ServiceManager has a
 * current service; without one the pager shows only the home page.
 */
package com.evvador.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evvador.R;
import com.evvador.datas.SaleMethod;
import com.evvador.fragments.EmptyHomeFragment;
import com.evvador.fragments.NoteListFragment;
import com.evvador.manager.ServiceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends FragmentStatePagerAdapter {

    private List<SaleMethod> CONTENT;

    public NoteListAdapter(Context context, FragmentManager mFragmentManager) {
        super(mFragmentManager);
        if (ServiceManager.getInstance().getCurrent() != null) {
            CONTENT = AppSingleton.getInstance().database.noteHelper.getPendingSaleMethods();
        } else {
            CONTENT = new ArrayList<>();
        }
        // first page is the home tab
        CONTENT.add(0, new SaleMethod(-1L, context.getString(R.string.fa_home)));
    }


    @Override
    public Fragment getItem(int position) {
        // Each call makes a new fragment, and the sale method is handed over by setting its field.
        if (position == 0) {
            return new EmptyHomeFragment();
        } else {
            NoteListFragment f = new NoteListFragment();
            f.saleMethod = CONTENT.get(position);
            return f;
        }
    }

    @Override
    public int getCount() {
        return CONTENT.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo never divides by zero, because the home entry keeps the size at least 1; for
        // any position inside the range it leaves the index unchanged.
        return CONTENT.get(position % CONTENT.size()).getName();
    }

}
