/*
 * Confirms a saved order by showing its total amount text and offering print actions. These are a
 * receipt through the shared print service, an A4 print built from the given link and reference,
 * and a sticker print. The default positive and negative buttons are hidden, so validButton, which
 * calls the subclass's onValid(), is the dialog's own confirm action.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.printing.A4Printing;
import com.evvador.service.PrintService;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class OrderSavedDialog extends MyDialog{
    public static final String TAG = "OrderSavedDialog";

    protected Activity activity;
    public Callable<Void> callable;

    private Button validButton, printButton, printA4Button, stickerButton;
    private ImageView iconImageview;
    private TextView overPmTextView;

    public OrderSavedDialog(Activity ctx, JSONObject order, String totalAmountText, String reference, String link) {
        super(ctx, View.inflate(ctx, R.layout.dialog_order_saved, null));

        setPositiveVisibility(View.GONE);
        setNegativeVisibility(View.GONE);

        this.activity = ctx;
        iconImageview = (ImageView) getView().findViewById(R.id.iconImageview);
        validButton = (Button) getView().findViewById(R.id.validButton);
        stickerButton = (Button) getView().findViewById(R.id.stickerButton);
        printButton = (Button) getView().findViewById(R.id.printButton);
        printA4Button = (Button) getView().findViewById(R.id.printA4Button);
        overPmTextView = (TextView) getView().findViewById(R.id.overPmTextView);

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the order JSON to the singleton print service as a PrintService.ORDER job.
                AppSingleton.getInstance().printService.execute(PrintService.ORDER, order, true);
            }
        });

        printA4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The A4 print is produced from the given link and reference through a web view.
                new A4Printing(ctx, link, reference).doWebViewPrint();
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().printService.printSticker(order);
            }
        });

        iconImageview.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_list_sale_method, null));

        // The sticker button shows only when printService.haveCitizenLabel() returns true.
        if(AppSingleton.getInstance().printService.haveCitizenLabel()){
            stickerButton.setVisibility(View.VISIBLE);
        }else{
            stickerButton.setVisibility(View.GONE);
        }

        // The amount text is shown exactly as passed in by the caller.
        overPmTextView.setText(totalAmountText);

        // Closing is left to the subclass's onValid(), because this button does not dismiss the
        // dialog itself.
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValid();
            }
        });
    }

    public abstract void onValid();
}
