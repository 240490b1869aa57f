/*
 * Lists connected MultiPOS devices, one row per connection in the given ListenerDevicesArrayList.
 * Each row shows a fixed display icon with the device's name and version, read from the
 * DeviceMultipos stored as that connection's attachment.
 */
package com.evvador.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.multipos.DeviceMultipos;
import com.evvador.multipos.ListenerDevicesArrayList;

public class MultiPOSPocketAdapter extends BaseAdapter {

    public static String TAG = "MultiPOSPocketAdapter";

    private Context context;

    private int layout;
    private ListenerDevicesArrayList conns;

    /**
     * Keeps the connection list by reference, so getCount and getView always see its current
     * contents.
     */
    public MultiPOSPocketAdapter(Context context, ListenerDevicesArrayList connections) {
        this.context = context;
        this.layout = R.layout.adapter_two_lines_star;
        this.conns = connections;

    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Log.d(TAG, "getView is called");
        View v = view;
        // Reuses the recycled row when one is passed in; all three views are set on every call, so
        // no earlier device shows through.
        if (view == null) {
            v = View.inflate(this.context, this.layout, null);
        }

        // The cast needs every connection's attachment to be a DeviceMultipos, or it throws.
        DeviceMultipos deviceMultipos = (DeviceMultipos) conns.get(position).getAttachment();

        ImageView imageView = v.findViewById(R.id.imageView1);
        TextView title = v.findViewById(R.id.adapter_datas_title);
        TextView subtitle = v.findViewById(R.id.adapter_datas_subtitle);

        imageView.setImageResource(R.drawable.ic_icon_display);
        title.setText(deviceMultipos.name);
        subtitle.setText(deviceMultipos.version);

        return v;
    }

    @Override
    public int getCount() {
        return conns.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the connection itself, not its DeviceMultipos attachment.
        return conns.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list changes.
        return position;
    }
}
