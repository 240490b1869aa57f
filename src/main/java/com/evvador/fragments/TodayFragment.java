/*
 * Shows today's date with a clock icon and lists the names from the bundled asset fete.txt whose
 * day and month match today. onCreateView builds the icon, and onStart sets the date and starts
 * InitializationTask. The task reads and filters the asset in the background. On the UI thread it
 * then reveals celebrationLayout with the joined names, or leaves the layout hidden when nothing
 * matches.
 */
package com.evvador.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.tools.Tools;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class TodayFragment extends Fragment {

    public static final String TAG = "TodayFragment";

    private TextView namesTextView;
    private TextView dateTextView;
    private LinearLayout celebrationLayout;
    private ImageView dateImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.today_fragment, container, false);
        dateTextView = view.findViewById(R.id.dateTextView);
        namesTextView = view.findViewById(R.id.namesTextView);
        celebrationLayout = view.findViewById(R.id.celebrationLayout);
        dateImageView = view.findViewById(R.id.dateImageView);

        // A 36dp clock glyph, tinted with the distributor_secondary colour.
        IconicsDrawable iconicsDrawable = new IconicsDrawable(getActivity())
                .icon(FontAwesome.Icon.faw_clock)
                .color(getActivity().getResources().getColor(R.color.distributor_secondary))
                .sizeDp(36);
        dateImageView.setImageDrawable(iconicsDrawable);

        return view;
    }

    @Override
    public void onStart() {
        // The date and the name list are rebuilt each time the fragment starts, so they follow the
        // current day after the fragment returns to view.
        super.onStart();

        Calendar calendar = Calendar.getInstance();
        // The date is formatted with Tools.STRING_DATE_PATTERN and only its first character is
        // capitalised.
        String niceDateStr = Tools.millisecondsToString(calendar.getTimeInMillis(), Tools.STRING_DATE_PATTERN);
        dateTextView.setText(StringUtils.capitalize(niceDateStr));

        InitializationTask initializationTask = new InitializationTask();
        initializationTask.execute();
    }

    /**
     * names is filled in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
     * thread only after the background work has finished.
     */
    public class InitializationTask extends AsyncTask<Integer, Integer, Integer> {
        ArrayList<String> names;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays hidden unless onPostExecute finds at least one name.
            celebrationLayout.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            names = new ArrayList<>();
            // One calendar is read once, so every line is compared against the same day even if
            // the loop runs past midnight.
            Calendar calendar = Calendar.getInstance();
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("fete.txt")));
                // Each line: name;day;month
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Every line is split, the first one too; the next is read at the end of the
                    // loop, and null ends it.
                    String[] data = StringUtils.split(line, ";");

                    // StringUtils.split merges adjacent separators and drops empty tokens, so
                    // "A;;5;3" gives three tokens and is accepted. Lines with any other token
                    // count are skipped.
                    if (data != null && data.length == 3) {
                        // Calendar.MONTH counts from zero, hence the +1. On 5 March, DAY_OF_MONTH
                        // is 5 and MONTH is 2, so the line "X;5;3" matches. trim lets the numbers
                        // carry surrounding spaces.
                        if (
                            Integer.valueOf(data[1].trim()) == calendar.get(Calendar.DAY_OF_MONTH)
                            &&
                            Integer.valueOf(data[2].trim()) == calendar.get(Calendar.MONTH) + 1
                        ) {
                            names.add(data[0]);
                        }
                    }
                    line = bufferedReader.readLine();
                }
            } catch (NumberFormatException error) {
               // A day or month that is not numeric ends the whole read, and only the names found
               // before that line are kept.
               Log.e(TAG, "NumberFormatException " + error.getMessage());
            } catch (IOException error) {
               Log.e(TAG, "IOException " + error.getMessage());
            } finally {
                // The reader is null if opening the asset failed. Otherwise it is closed here
                // after a normal end and after either caught exception.
                if (bufferedReader != null)
                {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "IOException " + e.getMessage());
                    }
                }
            }
            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            // With no match the layout keeps the GONE state set in onPreExecute, and the name text
            // is left as it was.
            if (!names.isEmpty()) {
                celebrationLayout.setVisibility(View.VISIBLE);
                namesTextView.setText(
                        Tools.implode(
                                ", ",
                                names)
                );
            }
        }
    }
}
