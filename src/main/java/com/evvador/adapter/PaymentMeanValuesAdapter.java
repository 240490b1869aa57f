package com.evvador.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

/**
 * Grid of the preset amounts of a payment mean, in the order of getValues(), so a cell's position
 * is its index in that list.
 */
public class PaymentMeanValuesAdapter extends BaseAdapter {

    private Context context;
    private PaymentMean paymentMean;

    public PaymentMeanValuesAdapter(Context context, PaymentMean paymentMean) {
        this.context = context;
        this.paymentMean = paymentMean;
    }

    @Override
    public int getCount() {
        return paymentMean.getValues().size();
    }

    @Override
    public Object getItem(int position) {
        return paymentMean.getValues().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setGravity(Gravity.CENTER);
            cell.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
            cell.setBackgroundResource(R.drawable.dialog_default_button_bg);
        }
        // The cell itself is not clickable, so a tap reaches the grid's item listener.
        cell.setText(Tools.roundDecimals(context, paymentMean.getValues().get(position)) + MyCurrency.getSymbol(context));
        return cell;
    }
}
