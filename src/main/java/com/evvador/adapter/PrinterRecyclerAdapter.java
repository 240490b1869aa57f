/*
 * Displays configured printers in a RecyclerView, one row per MyPrinter with its name, a
 * connection summary and role labels. Each row's delete and edit buttons pass the row's adapter
 * position back to the owning DeviceActivity through remove and edit. The activity must therefore
 * index the same printer list the adapter was given. That list is held by reference, so the
 * activity's changes show once it notifies the adapter.
 */
package com.evvador.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.DeviceActivity;
import com.evvador.datas.MyPrinter;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.Locale;

public class PrinterRecyclerAdapter extends RecyclerView.Adapter<PrinterRecyclerAdapter.ViewHolder> {
    private ArrayList<MyPrinter> printers;
    private DeviceActivity activity;
    public static String TAG = "PrinterRecyclerAdapter";

    public PrinterRecyclerAdapter(DeviceActivity activity, ArrayList<MyPrinter> items){
        this.printers = items;
        this.activity = activity;
    }

    @Override
    public PrinterRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_adapter, parent, false);
        // The activity is handed to the holder once, here, so the click listeners set at creation
        // can call back without being rebound.
        PrinterRecyclerAdapter.ViewHolder holder = new PrinterRecyclerAdapter.ViewHolder(v, activity);
        return holder;
    }

    @Override
    public int getItemCount() {
        return printers.size();
    }

    @Override
    public void onBindViewHolder(PrinterRecyclerAdapter.ViewHolder holder, int position) {
        MyPrinter printer = printers.get(position);
        // Names are upper-cased using the device's default locale.
        holder.printerName.setText(printer.name.toUpperCase(Locale.getDefault()));
        // A printer with connection A, address B and model C shows 'A | B | C'.
        holder.printerConnection.setText(printer.connection + " | " + printer.address + " | " + printer.model);
        ArrayList<String> list = new ArrayList<>();
        // types holds DeviceType names as strings, so membership is tested against toString of
        // each enum constant. A printer can carry both roles.
        if(printer.types.contains(DevicePrinter.DeviceType.Ticket.toString())) {
            list.add(activity.getString(R.string.ticket_printer));
        }
        if(printer.types.contains(DevicePrinter.DeviceType.Prepare.toString())) {
            list.add(activity.getString(R.string.prepare));
        }
        // A printer with neither role shows a single dash. Otherwise the labels are joined with ',
        // ' and upper-cased, ticket label first when both are present.
        if (list.isEmpty()) {
            holder.printerType.setText("-");
        } else{
            holder.printerType.setText(Tools.implode(", ", list).toUpperCase(Locale.getDefault()));
        }

        // The printer is stored on the row view as its tag.
        holder.itemView.setTag(printer);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView printerName, printerConnection, printerType;
        ImageButton deletePrinter, editPrinter;
        ViewHolder(View view, final DeviceActivity activity){
            super(view);
            printerName = (TextView)view.findViewById(R.id.PrinterName);
            printerConnection = (TextView)view.findViewById(R.id.PrinterConnection);
            printerType = (TextView)view.findViewById(R.id.PrinterType);
            deletePrinter = (ImageButton)view.findViewById(R.id.deletePrinter);
            editPrinter = (ImageButton)view.findViewById(R.id.editPrinter);
            deletePrinter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured at bind, so it
                    // follows items that have moved. NO_POSITION, returned while the row is being
                    // removed or before a layout pass, is ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    activity.remove(pos);
                }
            });
            editPrinter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    activity.edit(pos);
                }
            });
        }
    }

}
