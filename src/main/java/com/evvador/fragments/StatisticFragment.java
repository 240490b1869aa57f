/*
 * Statistic screens implement this to refresh, take the action bar and print.
 */
package com.evvador.fragments;

import android.support.v7.app.ActionBar;

public interface StatisticFragment {

    public void refresh(boolean forceReload);

    public void setActionBar(ActionBar actionBar);


    public void print();

}
