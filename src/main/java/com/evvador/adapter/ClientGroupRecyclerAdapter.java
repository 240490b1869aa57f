/*
 * Shows a list of client groups in a RecyclerView, one inflated adapter_client_group row per
 * Group, in list order. The holder finds the row's views once and gives the icon and the edit and
 * delete buttons the FontAwesome typeface. Binding only writes the group name and stores the Group
 * as the row's tag.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.clients.Group;
import com.evvador.tools.FontManager;

import java.util.ArrayList;

public class ClientGroupRecyclerAdapter extends RecyclerView.Adapter<ClientGroupRecyclerAdapter.ViewHolder> {
    public static String TAG = "PrinterRecyclerAdapter";


    /**
     * Held by reference, not copied; getGroups hands out this same list, so edits made through it
     * show up once the adapter is notified.
     */
    private ArrayList<Group> groups;
    private Activity activity;


    public ArrayList<Group> getGroups() {
        return groups;
    }

    public ClientGroupRecyclerAdapter(Activity activity, ArrayList<Group> groups) {
        this.groups = groups;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_client_group, parent, false);
        return new ViewHolder(itemView, activity);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        Group g = groups.get(i);
        holder.groupName.setText(g.getName());
        // Keeps the bound Group on the row view so code that has the view can read it back with
        // getTag.
        holder.itemView.setTag(g);
    }



    static class ViewHolder extends RecyclerView.ViewHolder  {

        TextView groupName;
        TextView iconClient;
        Button editGroup;
        Button deleteGroup;

        ViewHolder(View itemView, Activity activity) {
            super(itemView);

            iconClient = itemView.findViewById(R.id.iconClient);
            groupName = itemView.findViewById(R.id.GroupName);
            editGroup = itemView.findViewById(R.id.editGroup);
            deleteGroup = itemView.findViewById(R.id.deleteGroup);

            iconClient.setTypeface(FontManager.getFontAwesome(activity));
            editGroup.setTypeface(FontManager.getFontAwesome(activity));
            deleteGroup.setTypeface(FontManager.getFontAwesome(activity));
        }
    }
}
