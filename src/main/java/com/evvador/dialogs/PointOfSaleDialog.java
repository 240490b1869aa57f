/*
 * Builds a two-level list of establishments and their points of sale from the ESTABLISHMENTS array
 * of a JSON object, and lets the user pick one. The constructor fills establishments, holding
 * group names in order, and pointsOfSaleCollections, mapping each name to its points of sale. The
 * inner adapter reads groups and children from these two collections. Tapping a child stores it in
 * the static selected field, closes the dialog and calls the given callable. getSinglePos reads
 * the same two collections to tell whether exactly one point of sale exists.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.http.Synchronization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfSaleDialog extends MyDialog {
    /**
     * Static, so every instance shares it; both the child click and getSinglePos write it.
     */
    public static PointOfSale selected;
    private ExpandableListView expListView;
    /**
     * Group order for the adapter: one entry per distinct name, in the order first seen.
     */
    private List<String> establishments;
    /**
     * Keyed by establishment name, and the LinkedHashMap keeps JSON order. If two establishments
     * share a name, their points of sale are merged under that single name.
     */
    private Map<String, List<PointOfSale>> pointsOfSaleCollections;

    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Activity context;

        public ExpandableListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // The group position picks a name from establishments, and that name keys into the
            // map; both are filled only in the constructor.
            return pointsOfSaleCollections.get(establishments.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Group and child rows both use the point_of_sale_item layout; only group rows set
            // bold.
            if (convertView == null) {
                convertView = View.inflate(this.context, R.layout.point_of_sale_item, null);
            }

            TextView item = (TextView) convertView.findViewById(R.id.pointOfSale);

            item.setText(getChild(groupPosition, childPosition).toString());
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return pointsOfSaleCollections.get(establishments.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return establishments.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return establishments.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(this.context, R.layout.point_of_sale_item, null);
            }

            TextView item = (TextView) convertView.findViewById(R.id.pointOfSale);
            item.setTypeface(null, Typeface.BOLD);
            item.setText(getGroup(groupPosition).toString());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which stay stable because the lists change only inside the
            // constructor.
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    }

    /**
     * Holds one parsed establishment while its points of sale are read; only its name and list
     * reach the collections.
     */
    public class Establishment {
        public long id;
        public String name;
        public List<PointOfSale> pointOfSales = new ArrayList<>();

        public Establishment(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public class PointOfSale {
        public long id;
        public String name;

        public PointOfSale(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Counts points of sale over all establishments and returns true only when the total is 1.
     * Along the way it sets selected to the sole entry of each establishment that holds exactly
     * one, so the last such establishment wins. For example, with A holding 1 and B holding 2,
     * selected becomes A's entry and the result is false.
     */
    public boolean getSinglePos() {
        int num = 0;

        for (String ets : establishments) {
            num += pointsOfSaleCollections.get(ets).size();

            if (pointsOfSaleCollections.get(ets).size() == 1) {
                selected = pointsOfSaleCollections.get(ets).get(0);
            }
        }

        return num == 1;
    }

    public PointOfSaleDialog(Activity context, JSONObject table, Callable<Void> callable) {
        super(context, View.inflate(context, R.layout.point_of_sale_dialog, null));
        setPositiveVisibility(View.GONE);
        setNegativeVisibility(View.GONE);

        establishments = new ArrayList<>();
        pointsOfSaleCollections = new LinkedHashMap<>();


        try {
            JSONArray jsonArray = table.getJSONArray(
                    Synchronization.ESTABLISHMENTS);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element is parsed again from its string form into a JSONObject.
                JSONObject e = new JSONObject(jsonArray.get(i).toString());
                JSONArray pointsofsale = e.getJSONArray("pointsofsale");

                // Establishments without points of sale are skipped, so no empty group appears.
                if (pointsofsale.length() > 0) {
                    Establishment establishment = new Establishment(e.getLong("id"), e.getString("name"));

                    for (int j = 0; j < pointsofsale.length(); j++) {
                        // Points of sale are labelled by their denomination field.
                        JSONObject pos = new JSONObject(pointsofsale.get(j).toString());
                        establishment.pointOfSales.add(new PointOfSale(
                                pos.getLong("id"),
                                pos.getString("denomination")));
                    }

                    if (pointsOfSaleCollections.containsKey(establishment.name)) {
                        pointsOfSaleCollections.get(establishment.name).addAll(establishment.pointOfSales);
                    } else {
                        establishments.add(establishment.name);
                        pointsOfSaleCollections.put(establishment.name, establishment.pointOfSales);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle(R.string.choose_pos);

        final ExpandableListAdapter expListAdapter = new
                ExpandableListAdapter(context);

        expListView = (ExpandableListView) getView().findViewById(R.id.pointsOfSaleList);
        expListView.setAdapter(expListAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Selected is set before the dialog closes so that the callable can read it.
                // Exceptions from the callable are logged.
                selected = (PointOfSale) expListAdapter.getChild(groupPosition, childPosition);

                // Returning true consumes the click; a null selection leaves the dialog open and
                // skips the callable.
                if (selected == null) {
                    return true;
                } else {
                    dismiss();
                }

                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
    }
}
