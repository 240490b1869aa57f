package com.evvador;

import android.content.Intent;

import com.evvador.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start, as a user starts the app on a device: the back-office stand-in runs on this machine,
 * the launcher activity is launched in its host (Host), and the screen reached is written to
 * target/start-screen.png and target/start-screen.txt. Run: see README.md, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        try (Shop shop = Shop.open()) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Host host = Host.launch(SplashActivity.class, intent);
            host.follow(Integer.getInteger("start.seconds", 30));
            host.report(new File("target"), "start-screen");
        }
    }
}
