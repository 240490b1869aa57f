/*
 * Shows a client's addresses in a RecyclerView for EditClientAddressesFragment, which also
 * receives the delete and edit taps. The activity is read from the fragment once in the
 * constructor and used by the non-static ViewHolder for the icon font. onBindViewHolder uppercases
 * the name, street, postal line and comment, shows optional parts only when they apply, and tags
 * the row with its Addresse.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.clients.Addresse;
import com.evvador.fragments.EditClientAddressesFragment;
import com.evvador.tools.FontManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public class ClientAddressRecyclerAdapter extends RecyclerView.Adapter<ClientAddressRecyclerAdapter.ViewHolder> {

    private ArrayList<Addresse> addresses;
    private Activity activity;
    private EditClientAddressesFragment fragment;

    public static String TAG = "ClientAddressRecyclerAdapter";

    public ClientAddressRecyclerAdapter(EditClientAddressesFragment fragment, ArrayList<Addresse> addresses) {
        this.addresses = addresses;

        this.fragment = fragment;
        // Read once here, so the fragment should be attached when the adapter is built;
        // getActivity gives null otherwise.
        this.activity = fragment.getActivity();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_client_addresse, parent, false);
        return new ViewHolder(view);
    }

    /**
     * An inner, non-static class so its constructor can use the adapter's activity for the
     * FontAwesome delete and edit icons.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView deleteIcon;
        TextView editIcon;
        TextView textViewProfessionnal;
        TextView textViewName;
        TextView textViewAddress1;
        TextView textViewAddress2;
        TextView textViewComment;


        ViewHolder(View itemView) {
            super(itemView);

            imageViewIcon = (ImageView) itemView.findViewById(R.id.ImageViewIcon);
            deleteIcon = (TextView) itemView.findViewById(R.id.DeleteIcon);
            deleteIcon.setTypeface(FontManager.getFontAwesome(activity));
            editIcon = (TextView) itemView.findViewById(R.id.EditIcon);
            editIcon.setTypeface(FontManager.getFontAwesome(activity));
            textViewProfessionnal = (TextView) itemView.findViewById(R.id.TextViewProfessionnal);
            textViewName = (TextView) itemView.findViewById(R.id.TextViewName);
            textViewAddress1 = (TextView) itemView.findViewById(R.id.TextViewAddress1);
            textViewAddress2 = (TextView) itemView.findViewById(R.id.TextViewAddress2);
            textViewComment = (TextView) itemView.findViewById(R.id.TextViewComment);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Addresse item = addresses.get(position);

        holder.textViewName.setText(item.getName().toUpperCase());
        holder.textViewAddress1.setText(item.getAddress().toUpperCase());
        // Builds the second line as POSTAL, CITY - COUNTRY, all uppercased.
        holder.textViewAddress2.setText(item.getPostal().toUpperCase() + ", " + item.getCity().toUpperCase() + " - " + item.getCountry().toUpperCase());
        // Visibility is set in both branches because recycled holders would otherwise keep the
        // previous address's state.
        if (item.getComment().isEmpty()) {
            holder.textViewComment.setVisibility(View.GONE);
        } else {
            holder.textViewComment.setVisibility(View.VISIBLE);
            holder.textViewComment.setText(item.getComment().toUpperCase());
        }
        if (item.isProfessionnal()) {
            holder.textViewProfessionnal.setText(R.string.address_professional);
            holder.textViewProfessionnal.setVisibility(View.VISIBLE);
        } else {
            holder.textViewProfessionnal.setVisibility(View.GONE);
        }

        // The address icon is shown only on tablets.
        if (AppSingleton.getInstance().isTablet) {
            holder.imageViewIcon.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewIcon.setVisibility(View.GONE);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this row's item, so the fragment receives the exact
                // Addresse to delete.
                fragment.delete(item);
            }
        });

        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.editAddress(item);
            }
        });

        // Tags the row view with its Addresse so code holding only the view can recover it.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

}
