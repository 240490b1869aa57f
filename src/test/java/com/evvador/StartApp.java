package com.evvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.activities.SplashActivity;
import com.evvador.http.MyHttpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/**
 * The start: the host's part of running the app as a user does on a device. It runs the
 * back-office stand-in on this machine, launches the launcher activity, answers the storage
 * permission prompt, lets time pass, follows each activity that one starts, and writes a picture
 * of the screen reached (target/start-screen.png) with its name and visible texts
 * (target/start-screen.txt). Run: see README.md, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {

    /** Seconds of device time that the start may take. */
    private static final int SECONDS = Integer.getInteger("start.seconds", 30);

    @Test
    public void start() throws Exception {
        BackOffice server = BackOffice.start(0);
        System.setProperty(MyHttpConnection.SERVER_PROPERTY, server.getUrl());
        try {
            Activity screen = run(SplashActivity.class, SECONDS);
            report(screen, new File("target"));
        } finally {
            server.stop();
        }
    }

    /** Starts the activity and follows the app for the given device time; returns the last screen. */
    public static Activity run(Class<? extends Activity> launcher, int seconds) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = launch(launcher, intent);
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest answered = null;
        for (int tick = 0; tick < seconds * 4; tick++) {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                // the user taps "Allow"
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20); // background tasks run on real threads
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> previous = controller;
                if (!activity.isFinishing()) {
                    previous.pause();
                }
                controller = launch(type, next);
                activity = controller.get();
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
        }
        return activity;
    }

    /** Creates the activity, and as the system does, shows it only if it did not finish in onCreate. */
    private static ActivityController<? extends Activity> launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /** Writes the picture of the screen (and of a dialog shown over it) and its visible texts. */
    public static void report(Activity activity, File dir) throws Exception {
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (top != null) {
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        if (top != null) {
            collectTexts(top, texts);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "start-screen.txt"), "UTF-8")) {
            out.println("screen: " + activity.getClass().getName() + (top != null ? " + " + dialog.getClass().getName() : ""));
            for (String text : texts) {
                out.println(text);
            }
        }
        System.out.println("Start reached " + activity.getClass().getSimpleName() + (top != null ? " with " + dialog.getClass().getSimpleName() : "") + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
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
