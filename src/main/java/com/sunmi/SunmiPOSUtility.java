/*
 * Pushes short "title" and "content" text to the receiver named by DSKernel.getDSDPackageName(),
 * through a DSKernel held by a process-wide singleton. connect must run first, because it creates
 * mDSKernel. detail, cash and launcher each fill a JSONObject, wrap its string with
 * UPacketFactory.buildShowText and pass the packet to sendData. Money amounts go through
 * Tools.roundDecimals and are followed by the currency symbol. A JSONException is logged and
 * nothing is sent. disconnect hands the kernel to onDestroy.
 */
package com.sunmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.tactilpad.R;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;
import sunmi.ds.data.UPacketFactory;

public class SunmiPOSUtility {

    public static String TAG = "SunmiPOSUtility";

    private static SunmiPOSUtility mInstance;

    /**
     * Null until connect runs, and each connect call replaces it with a new instance.
     */
    public DSKernel mDSKernel;

    private SunmiPOSUtility() {}

    public static synchronized SunmiPOSUtility getInstance() {
        if (mInstance == null) {
            mInstance = new SunmiPOSUtility();
        }

        return mInstance;
    }

    public void connect(Context ctx) {
        Log.d(TAG, "connect() is called");
        mDSKernel = DSKernel.newInstance();
        //初始化dsk
        mDSKernel.init(ctx, new IConnectionCallback() {
            @Override
            public void onConnected(ConnState connState) {
                Log.d(TAG, "onConnected() is called");
            }

            @Override
            public void onDisConnect() {
                Log.d(TAG, "onDisConnect() is called");
            }
        });
        //添加消息接收监听
        mDSKernel.addReceiveCallback(new IReceiveCallback() {
            // Incoming commands, data and files are received but ignored, so the link is only used
            // for sending.
            @Override
            public void onReceiveCMD(DSData data) { }

            @Override
            public void onReceiveData(DSData data) { }

            @Override
            public void onReceiveFile(DSFile dsFile) { }

            @Override
            public void onReceiveFiles(DSFiles dsFiles) { }
        });
    }

    public void disconnect() {
        Log.d(TAG, "disconnect() is called");
        // Needs connect to have run first. mDSKernel keeps its reference after this call.
        mDSKernel.onDestroy();
    }

    /**
     * Shows one order line as the title and the whole note total as the content. For example, a
     * quantity of 2 of "Coffee" gives a title of "2 Coffee", three spaces, then the rounded line
     * total and the symbol.
     */
    public void detail(final Context ctx, Note note, OrderDetail detail) {
        Log.d(TAG, "detail() is called");

        try {
            JSONObject json = new JSONObject();
            // The line total comes from getTotalTTCInEuros, given the note's point value and true.
            // Three spaces separate the name from the price.
            json.put("title", detail.getQuantity() + " " + detail.getOrderable().getName() + "   " + Tools.roundDecimals(ctx, detail.getTotalTTCInEuros(note.getPointValue(), true)) + MyCurrency.getSymbol(ctx));
            json.put("content", Tools.roundDecimals(ctx, note.getTotalTTC()) + MyCurrency.getSymbol(ctx));

            // All three send callbacks show the same long toast, so it can appear on success, on
            // failure and on each progress report.
            DataPacket dataPacket = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), json.toString(), new ISendCallback() {
                @Override
                public void onSendSuccess(long pid) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendFail(int errorCode, String errorDes) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendProcess(long pid, long process) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }
            });

            mDSKernel.sendData(dataPacket);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Shows how much is still due. With no payments yet, the content starts with the total label;
     * otherwise it starts with the remaining label. The rounded cash amount and the symbol follow.
     * For example, after one payment and with cash 5, the content is the remaining string, then 5
     * rounded, then the symbol.
     */
    public void cash(final Context ctx, Note note, double cash) {
        Log.d(TAG, "cash() is called");

        try {
            JSONObject json = new JSONObject();
            json.put("content", (note.getPayments().isEmpty() ? ctx.getString(R.string.total) : ctx.getString(R.string.remaining)) + " " + Tools.roundDecimals(ctx, cash) + MyCurrency.getSymbol(ctx));
            // The title stays empty until a payment exists. After that it shows only the first
            // payment's mean name and sum, even when there are several payments.
            json.put("title", note.getPayments().isEmpty() ? "" : note.getPayments().get(0).getPaymentMean().getName() + " " + Tools.roundDecimals(ctx, note.getPayments().get(0).getSum()) + MyCurrency.getSymbol(ctx));

            DataPacket dataPacket = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), json.toString(), new ISendCallback() {
                @Override
                public void onSendSuccess(long pid) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendFail(int errorCode, String errorDes) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendProcess(long pid, long process) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }
            });

            mDSKernel.sendData(dataPacket);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Builds the idle screen. The title is the denomination when MyApplication.INFORMATIONS is
     * loaded, otherwise the app name plus the version name. The content is the stored VFD message.
     */
    public void launcher(final Context ctx) {
        Log.d(TAG, "launcher() is called");
        try {
            JSONObject json1 = new JSONObject();

            if(MyApplication.INFORMATIONS != null) {
                json1.put("title", MyApplication.INFORMATIONS.getDenomination());
            } else {
                // If the package lookup throws, the title is left out and the packet carries only
                // the content.
                try {
                    PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    json1.put("title", ctx.getString(R.string.app_name) + " " + packageInfo.versionName);
                } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Exception", e);
                }
            }

            // Falls back to the welcome string when preference_vfd_message has not been stored.
            json1.put("content", LocalPreferenceManager.getInstance(ctx).getString("preference_vfd_message", ctx.getString(R.string.welcome)));

            DataPacket dataPacket1 = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), json1.toString(), new ISendCallback() {
                @Override
                public void onSendSuccess(long pid) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendFail(int errorCode, String errorDes) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSendProcess(long pid, long process) {
                    Toast.makeText(ctx, "onReceiveCMD", Toast.LENGTH_LONG).show();
                }
            });

            mDSKernel.sendData(dataPacket1);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }
}
