/*
 * Pushes text to whichever customer-facing displays the POS has: a Free Scale VFD, an NCR display,
 * a Sunmi screen, Epson TM-M30 line displays on known printers, a MultiPOS link and an Ingenico
 * iPOS. Each method tests every device kind independently, so several can be updated in one call.
 * init creates the Free Scale display in the static SplashActivity.oxhooDisplayManager, and home
 * creates SplashActivity.ncrDisplay on NCR devices; the later methods read these shared fields.
 * home shows a configurable welcome message, cash shows the amount still due, and order shows the
 * line just added along with the note total.
 */
package com.evvador.manager;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import prisaRel.sample.OxhooVFD;

import com.evvador.R;
import com.evvador.activities.SplashActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.payment.Movement;
import com.evvador.ingenico.IngenicoIPOS;
import com.evvador.multipos.MyMultiPOSManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.CustomerDisplayFragment;
import com.evvador.utility.MyApplication;
import com.sunmi.SunmiPOSUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayScreenManager {

    public static final String TAG = "DisplayScreenManager";

    public static void init(Activity context) {

        PackageInfo packageInfo = null;
        try
        {
            // A failed lookup leaves packageInfo null, which only skips the version banner below.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "NameNotFoundException", e);
        }

        // Free Scale
        if(packageInfo != null && POSDevices.isFreeScalePos()){
            // Created once here and reused by home, cash and order; data received back from the
            // display is ignored.
            SplashActivity.oxhooDisplayManager = new OxhooVFD(context) {
                @Override
                protected void onDataReceived(byte[] bytes, int i) {}
            };
            // The first row holds the app name followed by the installed versionName, and the
            // second row is left empty.
            SplashActivity.oxhooDisplayManager.display(context.getString(R.string.app_name)+" "+packageInfo.versionName, "");
        }

    }

    /**
     * Unlike cash and order, this does not check disable_customer_display. On NCR devices it also
     * creates SplashActivity.ncrDisplay, which cash and order call without a null check, so home
     * must run before them there.
     */
    public static void home(Activity context) {
        Log.d(TAG, "home() is called");

        // The preference (defaulting to the welcome string) is split on newlines. split always
        // returns at least one element, so lignes[0] exists, and a one-line message gives an empty
        // second row. Rows past the second are not shown.
        String[] lignes = LocalPreferenceManager.getInstance(context).getString("preference_vfd_message", context.getString(R.string.welcome)).split("\n");

        // Free Scale
        if(POSDevices.isFreeScalePos() && MyApplication.INFORMATIONS != null) {
            // Skipped when init has not created the display.
            if (SplashActivity.oxhooDisplayManager != null) {
                SplashActivity.oxhooDisplayManager.display(lignes[0], (lignes.length > 1) ? lignes[1] : "");
            }
        }

        // NCR
        if(POSDevices.isNCRPos())
            SplashActivity.ncrDisplay = new CustomerDisplayFragment(context, 0);

        // SUNMI
        if(POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini())
            SunmiPOSUtility.getInstance().launcher(context);

        // Epson TM-M30
        if(PrintService.printers != null) {
            for (DevicePrinter devicePrinter : PrintService.printers) {
                // A printer matches when its model string equals the Epson_TM_M30 enum name, and
                // only matching printers get the message.
                if (devicePrinter.device.model.equals(DevicePrinter.DeviceModel.Epson_TM_M30.toString())) {
                    devicePrinter.epsonDisplay.runLineDisplaySequence(context, lignes[0], (lignes.length > 1) ? lignes[1] : "");
                }
            }
        }

        // MultiPOS
        if(MyMultiPOSManager.getInstance().isStarted()){
            try {
                JSONObject multipos = new JSONObject();
                // home sends mode 2 with no basket, cash sends mode 3 and order sends mode 1, to
                // both MultiPOS and Ingenico.
                multipos.put("mode", 2);
                MyMultiPOSManager.getInstance().sendData(multipos);
            }catch (JSONException e){
                Log.e(TAG,"JSONException", e);
            }
        }

        // Ingenico iPOS
        if(LocalPreferenceManager.getInstance(context).getBoolean("ingenico_ipos_enable", false)) {
            try {
                JSONObject multipos = new JSONObject();
                multipos.put("mode", 2);
                IngenicoIPOS.sendToDisplay(context, multipos);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
    }

    // affichage du prix à encaisser
    public static void cash(Activity context, Note note, double montant) {
        Log.d(TAG, "cash() is called");

        // With the customer display turned off, nothing is sent to any device, including MultiPOS
        // and Ingenico.
        if(LocalPreferenceManager.getInstance(context).getBoolean("disable_customer_display", false))
            return;

        StringBuilder ligne1 = new StringBuilder();
        // The label reads total before any payment is recorded and remaining once the note has
        // payments.
        String tmp_payable = context.getString(note.getPayments().isEmpty()?R.string.total:R.string.remaining);
        String tmp_price = Tools.roundDecimals(context, montant)+MyCurrency.getISO4217(context);
        // The label is padded with padRight to the VFD row length minus the price width, then the
        // price is appended, which right-aligns the price in one row. With a 20-character row and
        // the price 12.50EUR (8 characters), the label is padded to 12.
        ligne1.append(Tools.padRight(tmp_payable, OxhooVFD.ROW_LENGTH-tmp_price.length()));
        ligne1.append(tmp_price);

        StringBuilder  ligne2 = new StringBuilder();
        if(!note.getPayments().isEmpty()) {
            // Only the first payment is shown, with its payment-mean name cut to 10 characters;
            // for example, a 14-character name keeps its first 10.
            Movement payment = note.getPayments().get(0);
            String modePayement = payment.getPaymentMean().getName();
            if (modePayement.length() > 10) {
                modePayement = modePayement.substring(0, 10);
            }
            ligne2.append(modePayement + " " + Tools.roundDecimals(context, payment.getSum()) + MyCurrency.getISO4217(context));
        }

        // Free Scale
        if(POSDevices.isFreeScalePos() && SplashActivity.oxhooDisplayManager != null)
            SplashActivity.oxhooDisplayManager.display(ligne1.toString(), ligne2.toString());

        // NCR
        if(POSDevices.isNCRPos())
            SplashActivity.ncrDisplay.cash(montant);

        // SUNMI
        if(POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini())
            SunmiPOSUtility.getInstance().cash(context, note, montant);

        // Epson TM-M30
        if(PrintService.printers != null) {
            for (DevicePrinter devicePrinter : PrintService.printers) {
                if (devicePrinter.device.model.equals(DevicePrinter.DeviceModel.Epson_TM_M30.toString())) {
                    devicePrinter.epsonDisplay.runLineDisplaySequence(context, ligne1.toString(), ligne2.toString());
                }
            }
        }

        // MultiPOS
        if(MyMultiPOSManager.getInstance().isStarted()){
            try {
                JSONObject multipos = new JSONObject();
                multipos.put("mode", 3);
                // The whole note goes as JSON under basket, and the amount due goes as formatted
                // text under receive.
                multipos.put("basket", note.writeInternalJSON(context));
                multipos.put("receive", Tools.roundDecimals(context, montant)+MyCurrency.getISO4217(context));
                MyMultiPOSManager.getInstance().sendData(multipos);
            }catch (JSONException e){
                Log.e(TAG,"JSONException", e);
            }
        }

        // Ingenico iPOS
        if(LocalPreferenceManager.getInstance(context).getBoolean("ingenico_ipos_enable", false)) {
            try {
                JSONObject multipos = new JSONObject();
                multipos.put("mode", 3);
                multipos.put("basket", note.writeInternalJSON(context));
                multipos.put("receive", Tools.roundDecimals(context, montant)+MyCurrency.getISO4217(context));
                IngenicoIPOS.sendToDisplay(context, multipos);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
    }

    public static void order(Activity context, Note note, OrderDetail detail) {
        Log.d(TAG, "order() is called");

        // With no detail to show, the display falls back to the home message. This happens before
        // the disable_customer_display check, and home does not check it either.
        if(detail == null){
            DisplayScreenManager.home(context);
            return;
        }

        if(LocalPreferenceManager.getInstance(context).getBoolean("disable_customer_display", false))
            return;

        // Free Scale
        if(POSDevices.isFreeScalePos() && SplashActivity.oxhooDisplayManager != null)
            SplashActivity.oxhooDisplayManager.display(detail.getQuantity()+" "+detail.getOrderable().getName(), " "+Tools.roundDecimals(context, detail.getTotalTTCInEuros(note.getPointValue(), true)), context.getString(R.string.total)+" "+ Tools.roundDecimals(context, note.getTotalTTC())+" "+MyCurrency.getISO4217(context));

        // NCR
        if(POSDevices.isNCRPos())
            SplashActivity.ncrDisplay.order(detail);

        // SUNMI
        if(POSDevices.isSunmiT1())
            SunmiPOSUtility.getInstance().detail(context, note, detail);

        // Epson TM-M30
        if(PrintService.printers != null) {
            for (DevicePrinter devicePrinter : PrintService.printers) {
                if (devicePrinter.device.model.equals(DevicePrinter.DeviceModel.Epson_TM_M30.toString())) {
                    // Uses three rows: the quantity and name, the line total from
                    // getTotalTTCInEuros at the note's point value, and the note total with its
                    // currency code.
                    String line0 = detail.getQuantity() + " " + detail.getOrderable().getName();
                    String line1 = " " + Tools.roundDecimals(context, detail.getTotalTTCInEuros(note.getPointValue(), true));
                    String line2 = context.getString(R.string.total) + " " + Tools.roundDecimals(context, note.getTotalTTC()) + " " + MyCurrency.getISO4217(context);
                    devicePrinter.epsonDisplay.runLineDisplaySequence(context, line0, line1, line2);
                }
            }
        }

        // MultiPOS
        if(MyMultiPOSManager.getInstance().isStarted()){
            try {
                JSONObject multipos = new JSONObject();
                multipos.put("basket", note.writeInternalJSON(context));
                // basket holds the whole note, and current holds the detail just shown.
                multipos.put("current", detail.writeInternalJSON(context));
                multipos.put("mode", 1);
                MyMultiPOSManager.getInstance().sendData(multipos);
            }catch (JSONException e){
                Log.e(TAG,"JSONException", e);
            }
        }

        // Ingenico iPOS
        if(LocalPreferenceManager.getInstance(context).getBoolean("ingenico_ipos_enable", false)) {
            try {
                JSONObject multipos = new JSONObject();
                multipos.put("basket", note.writeInternalJSON(context));
                multipos.put("current", detail.writeInternalJSON(context));
                multipos.put("mode", 1);
                IngenicoIPOS.sendToDisplay(context, multipos);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
    }

}
