package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.ChooseLogDialog;
import com.evvador.dialogs.ServiceDialog;



/** Test helper: the seeded shop's till, used as a cashier does, behind the licence check. */
final class Till {
    private Till() {
    }

    /**
     * Logs in, chooses the operator on Home, then taps the first sale-method button, opens the
     * service it asks for and returns on the new note (TakeNoteActivity).
     */
    static Host openNote(Shop shop, String operator) throws Exception {
        Host host = shop.loginBehindLicence();
        chooseOperator(host, operator);
        ViewGroup buttons = host.current().findViewById(R.id.smButtonsLayout);
        buttons.getChildAt(0).findViewById(R.id.btn).performClick();
        host.follow(31); // the basic licence waits 30 s before the service opens
        Host.dialog(ServiceDialog.class).findViewById(R.id.positive).performClick();
        until(host, () -> host.current() instanceof TakeNoteActivity && ((ViewGroup) host.current().findViewById(R.id.recycler_view)).getChildCount() > 0);
        return host;
    }

    static void chooseOperator(Host host, String name) throws Exception {
        ListView list = Host.dialog(ChooseLogDialog.class).findViewById(R.id.logListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((UserLog) list.getItemAtPosition(i)).getFullName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        host.follow(1);
    }

    /** Types the text in the dialog's field and taps its positive button. */
    static void enter(Host host, Dialog dialog, int field, String text) throws Exception {
        ((EditText) dialog.findViewById(field)).setText(text);
        if (dialog.isShowing()) {
            dialog.findViewById(R.id.positive).performClick();
        }
        host.follow(1);
    }

    /** A scan by the key-wedge scanner: the code's keys, then Enter, sent to the screen. */
    static void scan(Host host, String code) throws Exception {
        Activity activity = host.current();
        for (char c : code.toCharArray()) {
            int key = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            int meta = Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0;
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta));
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, meta));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.follow(1);
    }

    /** Taps the view showing the text (or its clickable parent), after laying the window out. */
    static void tap(Host host, View root, String text) throws Exception {
        View top = root.getRootView();
        top.measure(View.MeasureSpec.makeMeasureSpec(top.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(top.getHeight(), View.MeasureSpec.EXACTLY));
        top.layout(top.getLeft(), top.getTop(), top.getRight(), top.getBottom());
        View view = HomeActivityTest.find(root, text);
        if (view == null) {
            throw new AssertionError("no " + text + " on screen");
        }
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        host.follow(1);
    }

    /** Swipes a line of the list from one side to the other, as a finger does, and lifts. */
    static void swipe(Host host, ListView list, int position, boolean rightward) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, from = rightward ? 10 : list.getWidth() - 10, to = rightward ? list.getWidth() - 10 : 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, y, 0));
        host.follow(1);
    }

    /** Taps a line of the list, or presses it for a second, as a finger does. */
    static void tapLine(Host host, ListView list, int position, boolean longPress) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        if (longPress) {
            host.follow(1);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, longPress ? 1000 : 50, MotionEvent.ACTION_UP, 20, y, 0));
        host.follow(1);
    }
}
