/*
 * Parses a support-ticket JSON object and renders it as an Android view. The constructor reads
 * date_text from the top level and name, content, solution and followups from a nested "json"
 * object, and it keeps only follow-ups whose is_private is 0. createView inflates the ticket
 * layout, shows content and solution as HTML, adds one inflated row per kept follow-up, and hides
 * the solution and follow-up sections when they have nothing to show.
 */
package com.evvador.datas;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.tools.Tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GLPITicket {

    public String date;
    public String title;
    public String content;
    public String solution;
    public ArrayList<String> followUps;

    public GLPITicket(JSONObject json) throws JSONException {

        this.date = json.getString("date_text");
        this.title = json.getJSONObject("json").getString("name");
        this.content = json.getJSONObject("json").getString("content");
        this.solution = json.getJSONObject("json").getString("solution");
        this.followUps = new ArrayList<>();

        // The nested array is looked up again on each pass. A missing key throws JSONException out
        // of the constructor.
        for(int n = 0; n < json.getJSONObject("json").getJSONArray("followups").length(); n++) {
            // Entries with any is_private value other than 0 are skipped, so they never reach the
            // view.
            if(json.getJSONObject("json").getJSONArray("followups").getJSONObject(n).getInt("is_private")==0) {
                followUps.add(json.getJSONObject("json").getJSONArray("followups").getJSONObject(n).getString("content"));
            }
        }
    }

    public View createView(Context context) {

        View view = View.inflate(context, R.layout.layout_glpi_ticket, null);

        TextView title = (TextView) view.findViewById(R.id.glpiTicketTitle);
        TextView date = (TextView) view.findViewById(R.id.glpiTicketDate);
        TextView content = (TextView) view.findViewById(R.id.glpiTicketContent);
        TextView solution = (TextView) view.findViewById(R.id.glpiTicketSolution);
        LinearLayout layoutFollowUp = (LinearLayout) view.findViewById(R.id.glpiTicketFollowUps);

        title.setText(this.title);
        date.setText(this.date);
        content.setText(Tools.fromHtml(this.content));
        // A JSON null read with getString arrives as the text "null", so that text is treated the
        // same as a missing or empty solution.
        if(this.solution==null || this.solution.equals("null") || this.solution.isEmpty()) {
            solution.setVisibility(View.GONE);
        } else {
            solution.setText(Tools.fromHtml(this.solution));
        }
        if(!followUps.isEmpty()) {

            for(String followup : followUps) {

                // Each follow-up gets its own inflated row. Its text is set as plain text, while
                // the content and solution pass through fromHtml.
                View viewFollowUp = View.inflate(context, R.layout.layout_glpi_followup, null);
                TextView followupContent = (TextView) viewFollowUp.findViewById(R.id.glpiFollowUpContent);
                followupContent.setText(followup);

                layoutFollowUp.addView(viewFollowUp);
            }
        } else {
            // When there are no follow-ups, the whole container is hidden instead of being left
            // empty.
            layoutFollowUp.setVisibility(View.GONE);
        }

        return view;
    }
}
