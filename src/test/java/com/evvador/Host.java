package com.evvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of running the app, as the system does on a device: it launches an activity,
 * answers permission prompts as a user who allows them, lets device time pass, and starts each
 * activity that the current one starts. Every object of the app is made by the app's own code.
 */
public class Host {
    private ActivityController<? extends Activity> controller;
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    private ShadowActivity.PermissionsRequest answered;

    public static Host launch(Class<? extends Activity> type, Intent intent) throws Exception {
        newProcess();
        startServices();
        Host host = new Host();
        host.controller = create(type, intent);
        return host;
    }

    /**
     * As when the system starts the app's process: the app's singletons start empty (the tests of
     * one run share a JVM) and the Application's onCreate runs.
     */
    private static void newProcess() throws Exception {
        String[][] singletons = {
                {"com.evvador.utility.AppSingleton", "instance"},
                {"com.evvador.database._MainDatabaseHelper", "mInstance"},
                {"com.evvador.preferences.LocalPreferenceManager", "mInstance"},
                {"com.evvador.manager.UserLogManager", "mInstance"},
                {"com.evvador.manager.ServiceManager", "instance"},
                {"com.valnetix._MainTracingManager", "instance"},
                {"com.evvador.multipos.MyMultiPOSManager", "mInstance"},
                {"com.evvador.utility.MyApplication", "MAIN_DIRECTORY"},
                {"com.evvador.utility.MyApplication", "INFORMATIONS"},
                {"com.evvador.service.PrintService", "printers"},
                {"com.evvador.activities.SplashActivity", "ncrDisplay"},
                {"com.evvador.activities.SplashActivity", "oxhooDisplayManager"}};
        for (String[] field : singletons) {
            ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    public Activity current() {
        return controller.get();
    }

    /** Lets the given device time pass, following the app from screen to screen. */
    public Activity follow(double seconds) throws Exception {
        for (int tick = 0; tick < seconds * 4; tick++) {
            Activity activity = current();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request; // the user taps "Allow"
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20); // background tasks run on real threads
            awaitBackgroundTasks();
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> previous = controller;
                if (!activity.isFinishing()) {
                    previous.pause();
                }
                controller = create(type, next);
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                requestCodes.put(controller.get(), forResult != null && !activity.isFinishing() ? forResult.requestCode : -1);
                previous.stop();
                if (activity.isFinishing()) {
                    previous.destroy();
                } else {
                    below.push(previous);
                }
            } else if (activity.isFinishing() && !below.isEmpty()) {
                controller.pause().stop().destroy(); // back to the screen beneath, as the system does
                controller = below.pop();
                controller.restart();
                Integer code = requestCodes.remove(activity);
                if (code != null && code >= 0) { // with the result, if that screen asked for one
                    shadowOf(controller.get()).callOnActivityResult(code, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                controller.resume();
            }
        }
        return current();
    }

    /** Lets each bind of a manifest service create that service and hand on its binder, as the system does (Robolectric's real bound services). */
    private static void startServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Gives the app's AsyncTasks the real time they need, as a device's threads have it (2 s at most a tick). */
    private static void awaitBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 2000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Creates the activity and, as the system does, shows it only if it did not finish in onCreate. */
    private static ActivityController<? extends Activity> create(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /** The dialog shown over the current screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The last showing dialog of the type, or null. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                found = type.cast(d);
            }
        }
        return found;
    }

    /** The visible texts of the current screen and of the dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(current().getWindow().getDecorView(), texts);
        if (dialog() != null) {
            collectTexts(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Writes a picture of the screen (and of a dialog over it) and a text file with its name and texts. */
    public void report(File dir, String name) throws Exception {
        dir.mkdirs();
        View root = current().getWindow().getDecorView();
        Dialog dialog = dialog();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String screen = current().getClass().getSimpleName() + (dialog != null ? " with " + dialog.getClass().getName() : "");
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.println("screen: " + screen);
            for (String text : texts()) {
                out.println(text);
            }
        }
        System.out.println("Reached " + screen + ": " + texts());
    }

    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
