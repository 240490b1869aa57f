/*
 * Lists audit entries in a RecyclerView. Each row shows the entry's title, an optional subtitle,
 * its id padded to eight digits and its timestamp formatted with the app's default date pattern.
 * The adapter keeps the list reference it is given and binds each row through the holder's
 * bindItem.
 */
package com.evvador.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.tools.Tools;
import com.valnetix.NF525_Audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TracingRecyclerAdapter extends RecyclerView.Adapter<TracingRecyclerAdapter.ViewHolder> {
    public static String TAG = "TracingRecyclerAdapter";

    /**
     * The caller's list, not a copy; getItemCount and binding read it directly.
     */
    private ArrayList<NF525_Audit> audits;

    public TracingRecyclerAdapter(ArrayList<NF525_Audit> audits) {
        this.audits = audits;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tracing_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return audits.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NF525_Audit audit = audits.get(position);
        holder.bindItem(audit);
        // Code that holds only the row view can read its audit entry back from this tag.
        holder.itemView.setTag(audit);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView auditOperation;
        TextView auditDescription;
        TextView auditId;
        TextView auditDate;

        ViewHolder(View itemView) {
            super(itemView);
            auditOperation = itemView.findViewById(R.id.AuditOperation);
            auditDescription = itemView.findViewById(R.id.AuditDescription);
            auditId = itemView.findViewById(R.id.AuditId);
            auditDate = itemView.findViewById(R.id.AuditDate);
        }

        void bindItem(NF525_Audit nf525Audit) {
            auditOperation.setText(nf525Audit.getTitle());
            // Both branches set the visibility because holders are recycled: a row hidden for an
            // empty subtitle would otherwise stay hidden for the next entry. getSubtitle must
            // return a non-null string, or isEmpty throws.
            if (nf525Audit.getSubtitle().isEmpty()) {
                auditDescription.setVisibility(View.GONE);

            } else {
                auditDescription.setVisibility(View.VISIBLE);
                auditDescription.setText(nf525Audit.getSubtitle());
            }
            // Pads with zeros to eight characters, so id 42 shows as "#00000042"; leftPad never
            // truncates, so longer ids show in full.
            auditId.setText("#" + StringUtils.leftPad(String.valueOf(nf525Audit.getAuditId()), 8,'0'));
            // Formatted in the device locale with the pattern from Tools.DEFAULT_DATE_PATTERN; a
            // fresh formatter is made for each bind.
            SimpleDateFormat sdf = new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault());
            auditDate.setText(sdf.format(nf525Audit.getHorodatage()));
        }
    }
}
