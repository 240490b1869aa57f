package com.evvador;

import android.content.Intent;

import com.evvador.activities.HomeActivity;
import com.evvador.activities.LoginActivity;
import com.evvador.activities.SplashActivity;
import com.evvador.http.MyHttpConnection;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import backoffice.BackOffice;

/**
 * Test fixture: the back-office stand-in on this machine with the app pointed at it, and the
 * shop's seeded account (stubs/backoffice/seed.json). The stand-in always refuses the licence, so
 * tests of what follows a licensed login begin behind that check.
 */
public final class Shop implements AutoCloseable {
    public static final String LOGIN = "demo01";
    public static final String MAIL = "demo@shop.example";
    public static final String PASSWORD = "demo1234";

    public final BackOffice server;

    private Shop(BackOffice server) {
        this.server = server;
    }

    public static Shop open() throws IOException {
        Shop shop = new Shop(BackOffice.start(0));
        System.setProperty(MyHttpConnection.SERVER_PROPERTY, shop.server.getUrl());
        return shop;
    }

    /**
     * From the app's start to the login screen, then the steps after a licensed login, run by
     * LoginActivity itself from behind the licence check: point of sale, device registration, first
     * synchronisation, then Home.
     */
    public Host loginBehindLicence() throws Exception {
        Host host = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.follow(5);
        ReflectionHelpers.setField(host.current(), "currentLogin", LOGIN);
        ReflectionHelpers.callInstanceMethod(host.current(), "doPointOfSale");
        // the sync runs on real threads: follow until Home opens (a slow machine needs longer)
        for (int i = 0; i < 150 && !(host.current() instanceof HomeActivity); i++) {
            host.follow(1);
        }
        host.follow(1);
        return host;
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty(MyHttpConnection.SERVER_PROPERTY);
    }
}
