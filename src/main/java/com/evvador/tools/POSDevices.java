package com.evvador.tools;

import android.os.Build;

import com.evvador.manager.AlbertManager;

import java.util.Locale;

/**
 * Tells which point-of-sale terminal the app runs on, from the android.os.Build fields, so that
 * its built-in printer, cash drawer, customer display and scanner can be used.
 */
public class POSDevices {

    private static String manufacturer() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT);
    }

    private static String model() {
        return String.valueOf(Build.MODEL).toUpperCase(Locale.ROOT).replace(" ", "");
    }

    private static boolean isSunmi() {
        return manufacturer().equals("SUNMI");
    }

    /**
     * Aevi payment terminal, named by AlbertManager.AEVI_DEVICE.
     */
    public static boolean isAevi() {
        return AlbertManager.AEVI_DEVICE.equals(Build.MANUFACTURER);
    }

    public static boolean isBluebirdPocket() {
        return manufacturer().startsWith("BLUEBIRD");
    }

    /**
     * i.MX based terminal with its own serial printer, cash box and VFD on /dev/ttymxc*. A PosLab
     * has the same board and its own drawer, so it is not counted here.
     */
    public static boolean isFreeScalePos() {
        return String.valueOf(Build.HARDWARE).toLowerCase(Locale.ROOT).contains("freescale") && !isPosLab();
    }

    public static boolean isIngenicoConvergence() {
        return manufacturer().startsWith("INGENICO");
    }

    public static boolean isNCRPos() {
        return manufacturer().startsWith("NCR");
    }

    public static boolean isPosLab() {
        return manufacturer().contains("POSLAB") || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("POSLAB");
    }

    public static boolean isSunmiD1() {
        return isSunmi() && model().startsWith("D1");
    }

    /**
     * Sunmi handhelds (V1, P1 and their variants).
     */
    public static boolean isSunmiPocket() {
        return isSunmi() && (model().startsWith("V1") || model().startsWith("P1"));
    }

    public static boolean isSunmiT1() {
        return isSunmi() && model().startsWith("T1") && !isSunmiT1Mini();
    }

    public static boolean isSunmiT1Mini() {
        return isSunmi() && model().startsWith("T1MINI");
    }
}
