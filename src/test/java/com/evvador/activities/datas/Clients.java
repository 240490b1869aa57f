package com.evvador.activities.datas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.datas.clients.Client;
import com.evvador.fragments.ClientListFragment;
import com.evvador.http.MyHttpConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: the clients screens used as a user does, and the back office they talk to. */
public final class Clients {
    private Clients() {
    }

    /** Logs in behind the licence check, closes its dialog and opens the clients from Home. */
    public static Host open(Shop shop) throws Exception {
        Host host = shop.loginBehindLicence();
        Host.dialog().dismiss();
        ((HomeActivity) host.current()).lClients(null);
        host.follow(1);
        return host;
    }

    /** A request to the back office (its api.php) for the shop's account, as another of its screens sends it. */
    public static JSONObject api(String... fields) {
        ContentValues values = new ContentValues();
        values.put("LOGIN", Shop.LOGIN);
        for (int i = 0; i < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        return new MyHttpConnection(RuntimeEnvironment.getApplication()).launchURLRequest("https://www.cloudpos.example/api.php", values);
    }

    /**
     * Adds (or updates) a record of the shop in the back office (the stand-in's api.php, fields as the back
     * office forms send them), for the till to download at its login. Returns the record's id.
     */
    public static long backOffice(String action, String type, String... fields) throws Exception {
        List<String> form = new ArrayList<>(Arrays.asList("action", action, "type", type));
        form.addAll(Arrays.asList(fields));
        JSONObject reply = Clients.api(form.toArray(new String[0]));
        if (reply.getInt("code") != 1) {
            throw new IllegalStateException(reply.toString());
        }
        return reply.getLong("id");
    }

    /** The names listed on a tab of the clients screen (0 persons, 1 entities). */
    public static List<String> names(Host host, int tab) {
        List<String> names = new ArrayList<>();
        List<ClientListFragment> lists = new ArrayList<>();
        for (Fragment fragment : ((ClientActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClientListFragment) {
                lists.add((ClientListFragment) fragment);
            }
        }
        for (Client client : lists.get(tab).getAdapter().getClients()) {
            names.add(client.toString());
        }
        return names;
    }

    /**
     * The view showing text on the screen (or its clickable parent), once the screen is laid out; a
     * list that has just changed gets the device time it needs to show its rows.
     */
    public static View row(Host host, String text) throws Exception {
        View[] found = new View[1];
        until(host, () -> {
            View top = host.current().getWindow().getDecorView();
            top.measure(View.MeasureSpec.makeMeasureSpec(top.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(top.getHeight(), View.MeasureSpec.EXACTLY));
            top.layout(top.getLeft(), top.getTop(), top.getRight(), top.getBottom());
            return (found[0] = HomeActivityTest.find(top, text)) != null;
        });
        View view = found[0];
        if (view == null) {
            throw new AssertionError(text + " not shown: " + host.texts());
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Types text into the field id of the screen. */
    public static void type(Host host, int id, String text) {
        ((TextView) host.current().findViewById(id)).setText(text);
    }

    /** A card or barcode read by the key-wedge scanner: its keys, then Enter. */
    public static void scan(Host host, String code) throws Exception {
        Activity activity = host.current();
        for (char c : code.toCharArray()) {
            int key = KeyEvent.keyCodeFromString("KEYCODE_" + c);
            int meta = Character.isLetter(c) ? KeyEvent.META_SHIFT_ON : 0;
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta));
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, meta));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.follow(1);
    }

    /**
     * Lets device time pass until the condition holds (20 s at most). The server and the printers
     * answer on real threads, so on a slow machine it then waits up to 20 s more of real time, running
     * what they post to the main thread without moving the device's clock on.
     */
    public static void until(Host host, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 80 && !done.call(); i++) {
            host.follow(0.25);
        }
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.call(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
