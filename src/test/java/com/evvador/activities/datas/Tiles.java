package com.evvador.activities.datas;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Test helper: Home's "my data" tiles and the dialogs of the screens they open, used as a user
 * does (taps, long-presses, typing into the dialog on top).
 */
public final class Tiles {
    static final int PRODUCTS = 0, RUBRICS = 1, OPTIONS = 2, SALE_METHODS = 3, PAYMENT_MEANS = 4, VAT_GROUPS = 5,
            VAT_RATES = 6, NOTE_INFOS = 7, USERS = 8, ACCOUNT = 9;

    private Tiles() {
    }

    /** Logs in behind the licence check, opens "my data" from Home and taps the tile at position. */
    static Host open(Shop shop, int position) throws Exception {
        return open(shop.loginBehindLicence(), position);
    }

    /** From Home, opens "my data" and taps the tile at position. */
    static Host open(Host host, int position) throws Exception {
        ((HomeActivity) host.current()).lDatas(null);
        host.follow(1);
        RecyclerView grid = host.current().findViewById(R.id.MyDatasGridView);
        grid.getLayoutManager().findViewByPosition(position).performClick();
        host.follow(1);
        return host;
    }

    /** Types text into the field id of the dialog on top. */
    static void type(int id, String text) {
        ((EditText) Host.dialog().findViewById(id)).setText(text);
    }

    /** Taps the given button (R.id.positive, ...) of the dialog on top, then lets the replies come. */
    static void tap(Host host, int button) throws Exception {
        Host.dialog().findViewById(button).performClick();
        settle(host);
    }

    /** Lets the app work while it shows a progress dialog (server requests run on real threads). */
    public static void settle(Host host) throws Exception {
        host.follow(0.5);
        for (int wait = 0; wait < 60 && ShadowDialog.getShownDialogs().stream().anyMatch(d -> (d instanceof ProgressDialog || d instanceof android.app.ProgressDialog) && d.isShowing()); wait++)
            host.follow(0.25);
        host.follow(0.5);
    }

    /** Lets the app work until the condition holds (screens that sync after a save show no progress). */
    static void until(Host host, BooleanSupplier condition) throws Exception {
        for (int wait = 0; wait < 40 && !condition.getAsBoolean(); wait++)
            host.follow(0.25);
        host.follow(0.5); // and the screen with it
    }

    /** The row of the screen's list that shows text (once the list has loaded). */
    static View row(Host host, String text) throws Exception {
        for (int wait = 0; wait < 10; wait++, host.follow(0.5)) {
            ViewGroup list = host.current().findViewById(android.R.id.list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (HomeActivityTest.find(list.getChildAt(i), text) != null)
                    return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    /** Long-presses the row that shows text, then picks label in the menu that opens. */
    static void menu(Host host, String text, int label) throws Exception {
        row(host, text).performLongClick();
        host.follow(0.5);
        choose(host, host.current().getString(label));
    }

    /** Picks the entry labelled label in the list of the dialog on top. */
    static void choose(Host host, String label) throws Exception {
        ListView list = find(Host.dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
                list.performItemClick(null, i, i);
                settle(host);
                return;
            }
        throw new AssertionError(label + " not offered");
    }

    /** Taps what shows text in the dialog on top (the text or the first clickable view around it). */
    static void tapText(String text) {
        View view = HomeActivityTest.find(Host.dialog().getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    /** The message of the alert on top, or null. */
    static String alert() {
        Dialog dialog = Host.dialog();
        return dialog instanceof MyAlertDialog ? ((MyAlertDialog) dialog).getTextView().getText().toString() : null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
