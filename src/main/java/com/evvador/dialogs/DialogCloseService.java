/*
 * Asks whether to close only the given service or the whole day, and reports the choice through
 * the abstract onCloseService. The positive button is hidden. The layout's own button closes the
 * service with fullDay false. The neutral button, labelled with the service date, closes the day
 * with fullDay true. The constructor ends by showing the dialog, so callers only need to create
 * it.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.tools.Tools;

public abstract class DialogCloseService extends MyDialog {

    Button btnCloseService;
    ListView list;
    String serviceDate;
    String serviceNumber;
    Service service;
    Context ctx;

    public DialogCloseService(Context ctx, final Service service) {
        super(ctx, View.inflate(ctx, R.layout.dialog_close_service, null));
        this.ctx = ctx;
        this.service = service;
        setPositiveVisibility(View.GONE);
        setNeutralVisibility(View.VISIBLE);
        setTitle(ctx.getString(R.string.audit_close_period));

        // The service's calendar time is formatted once and reused in both button labels.
        serviceDate = Tools.millisecondsToString(this.service.getCalendar().getTimeInMillis(), Tools.STRING_FULL_DATE_PATTERN);
        serviceNumber = String.valueOf(this.service.getNumber());

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        btnCloseService = (Button) getView().findViewById(R.id.btnCloseService);
        // Only the label is set here; the click handling is attached below through
        // setNeutralListener.
        setNeutralButton(ctx.getString(R.string.close_day, serviceDate), null);

        btnCloseService.setText(ctx.getString(R.string.close_service, serviceNumber, serviceDate));
        btnCloseService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons dismiss before calling back, so the callback runs with the dialog
                // already closing.
                dismiss();
                onCloseService(service, false);
            }
        });
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                onCloseService(service, true);
            }
        });

        // Showing from the constructor means a subclass's own constructor code runs after the
        // dialog is already visible.
        show();
    }

    public abstract void onCloseService(Service service, boolean fullDay);
}
