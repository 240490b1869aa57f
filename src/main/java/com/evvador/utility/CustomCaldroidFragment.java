package com.evvador.utility;

import com.roomorama.caldroid.CaldroidFragment;

/**
 * The calendar placed by the layouts (datePicker_service) and driven by MyCaldroidFragment.
 * Everything it is asked for (MONDAY, setMaxDate, refreshView, the date colours) comes from
 * CaldroidFragment.
 */
public class CustomCaldroidFragment extends CaldroidFragment {
}
