/*
 * Shows what is left over after a payment: the payment mean's name, an icon for MONEY or ASSET,
 * and the movement's amount as a positive figure with the currency symbol. For an ASSET movement,
 * the constructor prints the asset note at once and hides both buttons. A Handler message posted
 * 1800 ms later shows them again. For any other mean the print button is removed, and subclasses
 * decide what the valid button does through onValid.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

public abstract class OverPaymentDialog extends MyDialog {

    public static final String TAG = "OverPaymentDialog";
    /**
     * Message code that the callback checks; SPLASHTIME is the delay in milliseconds before the
     * ASSET buttons appear again.
     */
    private static final int STOPSPLASH = 1;
    private static final int SPLASHTIME = 1800;
    protected Activity activity;
    public Callable<Void> callable;

    private TextView changeTextView;
    private TextView overPmTextView;
    private ImageView iconImageview;
    private Button validButton;
    private Button printButton;

    public OverPaymentDialog(Activity context, Note note, Movement movement) {
        super(context, View.inflate(context, R.layout.asset_dialog, null));

        setPositiveVisibility(View.GONE);
        setNegativeVisibility(View.GONE);

        this.activity = context;

        iconImageview = getView().findViewById(R.id.iconImageview);
        validButton = getView().findViewById(R.id.validButton);
        printButton = getView().findViewById(R.id.printButton);

        changeTextView = getView().findViewById(R.id.changeTextView);
        overPmTextView = getView().findViewById(R.id.overPmTextView);

        if(movement.getPaymentMean().getId() == MovementConstant.ASSET.getId()){

            printButton.setVisibility(View.INVISIBLE);
            validButton.setVisibility(View.INVISIBLE);

            Message msg = new Message();
            msg.what = STOPSPLASH;

            // Handler(Callback) binds to the Looper of the current thread, so the dialog must be
            // built on a thread that has one, such as the main thread; the delayed message is then
            // handled there by IncomingHandlerCallback.
            Handler mHandler = new Handler(new IncomingHandlerCallback());
            mHandler.sendMessageDelayed(msg, SPLASHTIME);

            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSingleton.getInstance().printService.execute(PrintService.ASSET, note, false);
                }
            });

            // The note prints once as the dialog opens; the print button, shown after the delay,
            // prints the same note again with the same arguments.
            AppSingleton.getInstance().printService.execute(PrintService.ASSET, note, false);
        }else{
            printButton.setVisibility(View.GONE);
        }

        // Payment means other than MONEY and ASSET keep the icon set in the layout.
        if(movement.getPaymentMean().getId() == MovementConstant.MONEY.getId()){
            iconImageview.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_pm_money, null));
        }else if(movement.getPaymentMean().getId() == MovementConstant.ASSET.getId()){
            iconImageview.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_pm_asset_big, null));
        }

        overPmTextView.setText(movement.getPaymentMean().getName());
        // The absolute value makes a negative amount read as positive, so -3.5 and 3.5 both show
        // as 3.5 passed through roundDecimals, followed by the currency symbol.
        changeTextView.setText(Tools.roundDecimals(context, Math.abs(movement.getAmount())) + MyCurrency.getSymbol(context));

        validButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onValid();
            }
        });
    }

    /**
     * when the valid button is clicked
     */
    public abstract void onValid();
    /**
     * Shows both buttons when the STOPSPLASH message arrives and returns true, so the Handler
     * treats every message it gets as handled.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == STOPSPLASH) {
                printButton.setVisibility(View.VISIBLE);
                validButton.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }
}
